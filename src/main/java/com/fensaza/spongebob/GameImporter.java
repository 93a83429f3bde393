package com.fensaza.spongebob;

/** Imports disc dumps through the native importer library. */
final class GameImporter {

    static {
        // Loaded on first use of the class. A missing library surfaces as an error from that first
        // use.
        System.loadLibrary("importer");
    }

    private GameImporter() {}

    /** Whether the file open at {@code fd} is a disc image. */
    static native boolean isIso(int fd);

    /**
     * Import the dump open at {@code fd}, reporting progress through the
     * callback.
     */
    static native String importIso(int fd, String name, String output, Progress progress);

    interface Progress {
        boolean onProgress(int step, long done, long total);
    }
}
