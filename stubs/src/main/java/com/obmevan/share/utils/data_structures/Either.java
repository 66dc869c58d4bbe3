/*
 * Stand-in for the maker's Either: a value or the exception that stood in its way.
 */
package com.obmevan.share.utils.data_structures;

public final class Either<T> {

    private final T _val;
    private final Exception _exception;

    private Either(T pVal, Exception pException) {
        _val = pVal;
        _exception = pException;
    }

    public static <T> Either<T> value(T pVal) {
        return new Either<>(pVal, null);
    }

    public static <T> Either<T> error(Exception pException) {
        return new Either<>(null, pException);
    }

    public boolean hasValue() {
        return _exception == null;
    }

    public boolean hasError() {
        return _exception != null;
    }

    public T getVal() {
        return _val;
    }

    public Exception getException() {
        return _exception;
    }

    /** The value, or the held exception thrown unchecked. */
    public T getOrRethrow() {
        if (_exception instanceof RuntimeException) {
            throw (RuntimeException) _exception;
        } else if (_exception != null) {
            throw new IllegalStateException(_exception);
        }
        return _val;
    }
}
