package com.dradelor.printer.security;

import java.util.regex.Pattern;

/**
 * Validation for the storeId. Cache file names are derived from the storeId, so it is
 * traversal-checked: a storeId of {@code ../evil} would otherwise escape the cache directory.
 */
public final class StoreIds {

    private StoreIds() {}

    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** True only for a non-empty alphanumeric/underscore/dash id of at most 64 chars (no dots, slashes, etc.). */
    public static boolean isSafe(String storeId) {
        return storeId != null && SAFE.matcher(storeId).matches();
    }

    /** Returns the id unchanged when {@link #isSafe safe}; throws otherwise (callers that want to skip instead should test {@link #isSafe} first). */
    public static String require(String storeId) {
        if (!isSafe(storeId)) throw new IllegalArgumentException("Not a store id");
        return storeId;
    }
}
