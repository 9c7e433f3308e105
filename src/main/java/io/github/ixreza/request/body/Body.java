package io.github.ixreza.request.body;

import org.apache.http.HttpEntity;

/**
 * A request body
 */
public interface Body {

    /**
     * @return the entity that is sent as the request body
     */
    HttpEntity getEntity();
}
