/*
 * Stand-in for the maker's Cached: a value computed once and kept until invalidated.
 */
package com.obmevan.share.utils.data_structures;

import java.util.function.Supplier;

public interface Cached<T> extends Supplier<T> {

    void invalidate();

    final class Default<T> implements Cached<T> {

        private final Supplier<T> _supplier;
        private T _value;
        private boolean _filled;

        private Default(Supplier<T> pSupplier) {
            _supplier = pSupplier;
        }

        public static <T> Cached<T> make(Supplier<T> pSupplier) {
            return new Default<>(pSupplier);
        }

        @Override
        public synchronized T get() {
            if (!_filled) {
                _value = _supplier.get();
                _filled = true;
            }
            return _value;
        }

        @Override
        public synchronized void invalidate() {
            _filled = false;
        }
    }
}
