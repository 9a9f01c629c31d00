/*
 * Stand-in for the FMOD audio engine's Java side (the engine is not rebuilt here): init and
 * close do nothing.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
