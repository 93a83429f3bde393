package com.fensaza.spongebob;

/**
 * The native side of the companion, reached over JNI.
 *
 * When the native symbols are missing, the first call marks the link broken
 * and every call after that quietly does nothing.
 */
final class Companion {

    /**
     * One flag for all four calls: once any native method fails to link, none of them is tried
     * again.
     */
    private static boolean sBroken;

    private Companion() {}

    /** Null when the native side is missing. */
    static String snapshot() {
        if (sBroken) return null;
        try {
            return nativeSnapshot();
        } catch (UnsatisfiedLinkError missing) {
            sBroken = true;
            return null;
        }
    }

    static void setEnabled(boolean enabled) {
        if (sBroken) return;
        try {
            nativeSetEnabled(enabled);
        } catch (UnsatisfiedLinkError missing) {
            sBroken = true;
        }
    }

    static void command(String command) {
        if (sBroken) return;
        try {
            nativeCommand(command);
        } catch (UnsatisfiedLinkError missing) {
            sBroken = true;
        }
    }

    static void touchpad(float dx, float dy, int buttons) {
        if (sBroken) return;
        try {
            nativeTouchpad(dx, dy, buttons);
        } catch (UnsatisfiedLinkError missing) {
            sBroken = true;
        }
    }

    private static native String nativeSnapshot();
    private static native void nativeSetEnabled(boolean enabled);
    private static native void nativeCommand(String command);
    private static native void nativeTouchpad(float dx, float dy, int buttons);
}
