/*
 * Maps integer codes back to enum constants, built once from all constants of the enum type.
 */
package com.lanlarex.mhchina.util;

import android.util.SparseArray;

public class ReverseEnumMap<V extends Enum<V> & EnumGetValue> {

    private final SparseArray<V> map;

    public ReverseEnumMap(Class<V> valueType) {
        final V[] values = valueType.getEnumConstants();
        map = new SparseArray<V>();
        for (V v : values) {
            map.put(v.getValue(), v);
        }
    }

    /**
     * Returns null for a code that no constant has; if two constants share a code, the one
     * declared later wins.
     */
    public final V get(int num) {
        return map.get(num);
    }
}
