package io.github.ixreza.http.exceptions;

public class UnirestException extends RuntimeException {

    public UnirestException(Throwable cause) {
        super(cause);
    }

    public UnirestException(String message) {
        super(message);
    }
}
