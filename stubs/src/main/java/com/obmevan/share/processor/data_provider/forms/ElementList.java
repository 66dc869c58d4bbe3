/*
 * Stand-in for the plug-in host's form field that offers a list of choices.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

public class ElementList<T extends Element> implements Element {

    public enum MODE {
        SINGLE
    }

    private final MODE _mode;
    @Setter private String _label;
    private final List<T> _items = new ArrayList<>();

    public ElementList(MODE pMode) {
        _mode = pMode;
    }

    public void add(T pItem) {
        _items.add(pItem);
    }
}
