/*
 * Stand-in for the maker's callback interface.
 */
package com.obmevan.share.utils.interfaces;

@FunctionalInterface
public interface Callback<T> {

    Callback noop = (pValue, pOptions) -> { };

    void on(T pValue, Object... pOptions);
}
