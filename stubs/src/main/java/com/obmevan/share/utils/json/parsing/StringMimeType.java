/*
 * Stand-in for the maker's typed text: a text and the format it is written in.
 */
package com.obmevan.share.utils.json.parsing;

public class StringMimeType {

    public enum FORMAT_TYPE {
        JSON
    }

    private final FORMAT_TYPE _format;
    private final String _text;

    public StringMimeType(FORMAT_TYPE pFormat, String pText) {
        _format = pFormat;
        _text = pText;
    }

    /** True when the text parses in its format. */
    public boolean isValid() {
        return _format == FORMAT_TYPE.JSON && JSON.JSON.parse(_text).hasValue();
    }

    @Override
    public String toString() {
        return _text;
    }
}
