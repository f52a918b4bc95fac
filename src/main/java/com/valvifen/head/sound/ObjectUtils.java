package com.valvifen.head.sound;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or the first equals the second.
     */
    public static boolean areEqual(Object a, Object b) {
        // The first argument's equals decides, so an asymmetric equals can answer differently with
        // the arguments swapped.
        return a == null ? b == null : a.equals(b);
    }
}
