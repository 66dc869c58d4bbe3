/*
 * Stand-in for the maker's map wrapper: a JSON object read as a map.
 */
package com.obmevan.cattura_commons.vos.wrappers;

import com.obmevan.share.utils.json.parsing.JSON;

import java.util.Map;

public final class MapWrapper {

    private final Map<?, ?> _map;

    private MapWrapper(Map<?, ?> pMap) {
        _map = pMap;
    }

    public static MapWrapper fromJSON(String pText) {
        return new MapWrapper(JSON.JSON.parse(pText, Map.class).getOrRethrow());
    }

    public Object get(String pKey) {
        return _map.get(pKey);
    }
}
