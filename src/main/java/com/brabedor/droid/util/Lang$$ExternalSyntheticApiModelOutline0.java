package com.brabedor.droid.util;

import com.brabedor.droid.ui.TitleActivity;

/** Looks up a system service of the given class for a TitleActivity. */
public final class Lang$$ExternalSyntheticApiModelOutline0 {

    private Lang$$ExternalSyntheticApiModelOutline0() {}

    /**
     * Uses the Class overload of getSystemService, which exists only from API 23.
     */
    public static Object m(TitleActivity context, Class<?> type) {
        return context.getSystemService(type);
    }
}
