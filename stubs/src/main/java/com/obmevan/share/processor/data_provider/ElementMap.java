/*
 * Stand-in for the plug-in host's element map: named elements, in the order they were put.
 */
package com.obmevan.share.processor.data_provider;

import com.google.common.base.Optional;

import java.util.LinkedHashMap;

public class ElementMap extends LinkedHashMap<String, Element> {

    public boolean has(String pKey) {
        return containsKey(pKey);
    }

    /** Absent when missing or of another type. */
    public <T extends Element> Optional<T> getElement(String pKey, Class<T> pType) {
        Element element = get(pKey);
        return pType.isInstance(element) ? Optional.of(pType.cast(element)) : Optional.absent();
    }
}
