/*
 * Stand-in for the plug-in host's raw element: typed text, written into a form as it is.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

public class Raw implements Element {

    @JsonRawValue
    private final StringMimeType _value;

    public Raw(StringMimeType pValue) {
        _value = pValue;
    }
}
