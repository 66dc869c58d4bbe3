/*
 * Stand-in for the plug-in host's form field that holds one element.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

public class ElementContainer implements Element {

    private final String _label;
    private final Element _element;
    private final boolean _required;
    private final boolean _editable;

    public ElementContainer(String pLabel, Element pElement, boolean pRequired, boolean pEditable) {
        _label = pLabel;
        _element = pElement;
        _required = pRequired;
        _editable = pEditable;
    }
}
