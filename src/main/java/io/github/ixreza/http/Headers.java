package io.github.ixreza.http;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Header names mapped to their values. Names keep the case they were given in, and are looked up in any case.
 */
public class Headers extends TreeMap<String, List<String>> {

    public Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Adds a value to the values of a header
     *
     * @param name the header's name
     * @param value the value to add
     */
    public void add(String name, String value) {
        computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }
}
