package com.miverix.debug;

import com.miverix.ga_tracking.BuildConfig;

public final class DebugUtil {

    private DebugUtil() {
    }

    /**
     * True for a debug build. Read from the build-type field CORRECT_DEBUG, which holds the build
     * type of the app (a library's own DEBUG flag is always false).
     */
    public static boolean isDebugBuild() {
        return BuildConfig.CORRECT_DEBUG;
    }
}
