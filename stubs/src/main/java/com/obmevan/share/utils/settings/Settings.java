/*
 * Stand-in for the maker's settings store, which a plug-in host injects; nothing of it is called.
 */
package com.obmevan.share.utils.settings;

public interface Settings {

    class Default implements Settings {
    }
}
