/*
 * Stand-in for the maker's parsed-data wrapper: a JSON value (map, list, string, number, boolean
 * or null) read without casts; a missing key gives a wrapped null.
 */
package com.obmevan.cattura_commons.utilities.parsing;

import com.google.common.base.Optional;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class DataStructure {

    private final Object _value;

    private DataStructure(Object pValue) {
        _value = pValue;
    }

    public static DataStructure create(Object pValue) {
        return pValue instanceof DataStructure ? (DataStructure) pValue : new DataStructure(pValue);
    }

    public static DataStructure fromJSON(String pText) {
        return create(JSON.JSON.parse(pText).getOrRethrow());
    }

    public DataStructure get(String pKey) {
        return create(_value instanceof Map ? ((Map<?, ?>) _value).get(pKey) : null);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return _value instanceof Map ? (Map<String, Object>) _value : Collections.emptyMap();
    }

    public Set<String> keys() {
        return toMap().keySet();
    }

    /** The items of a list or the values of a map, each wrapped. */
    public Iterable<DataStructure> values() {
        Collection<?> items = _value instanceof List ? (List<?>) _value : toMap().values();
        return items.stream().map(DataStructure::create).collect(Collectors.toList());
    }

    public Object unwrap() {
        return _value;
    }

    public <T> Optional<T> to(Class<T> pType) {
        return pType.isInstance(_value) ? Optional.of(pType.cast(_value)) : Optional.absent();
    }

    public Either<Boolean> toBoolean() {
        if (_value instanceof Boolean) {
            return Either.value((Boolean) _value);
        } else if (_value instanceof Number) {
            return Either.value(((Number) _value).longValue() != 0);
        }
        return Either.error(new ClassCastException("Not a boolean: " + this));
    }

    public Either<Long> toLong() {
        try {
            return Either.value(_value instanceof Number ? ((Number) _value).longValue()
                    : Long.parseLong(String.valueOf(_value)));
        } catch (NumberFormatException pE) {
            return Either.error(pE);
        }
    }

    /** A string as its plain text; any other value as JSON. */
    @Override
    public String toString() {
        return _value instanceof String ? (String) _value : JSON.JSON.stringify(_value).orElse("null");
    }
}
