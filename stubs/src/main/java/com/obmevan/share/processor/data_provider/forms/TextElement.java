/*
 * Stand-in for the plug-in host's text field.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

public class TextElement implements Element {

    public enum FORMAT {
        TEXT
    }

    private final String _label;
    private final String _value;
    private final FORMAT _format;

    public TextElement(String pLabel, String pValue, FORMAT pFormat) {
        _label = pLabel;
        _value = pValue;
        _format = pFormat;
    }
}
