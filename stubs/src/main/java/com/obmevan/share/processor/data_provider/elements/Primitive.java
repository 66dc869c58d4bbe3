/*
 * Stand-in for the plug-in host's plain value element.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Primitive implements Element {

    private String _value;

    private Primitive() {
    }

    public Primitive(String pValue) {
        _value = pValue;
    }

    public String asString() {
        return _value;
    }
}
