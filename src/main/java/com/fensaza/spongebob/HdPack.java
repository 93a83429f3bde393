package com.fensaza.spongebob;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs and removes optional HD background packs.
 *
 * A pack is a zip of {@code sceneart/<scene>/<canvas>.png} pictures, optionally with a {@code manifest.tsv}.
 *
 * Installation is crash-safe: the zip is unpacked into {@code hd.import}, published with a directory rename, and the old pack is staged at {@code hd.previous} in between. Installs and counts run {@link #recover} first, so an interrupted install can only leave the full old pack or the full new one.
 */
final class HdPack {

    /** The pack's folder under the persistent data directory. */
    static final String DIR = "hd";

    /**
     * Serializes installs and removals. {@code count} only tries it, and scans the folder anyway when an operation is running.
     */
    private static final ReentrantLock OPERATION = new ReentrantLock();

    /** Pictures in {@code hd/}. Recovers a half-finished operation first; refuses to wait for one that is in progress. */
    static int count(File data) {
        // Without a data folder there is nothing to count.
        if (data == null) {
            return 0;
        }
        // Another thread holds the lock mid-install or mid-removal, so recovering now could race
        // its renames; the folder is counted as it stands.
        if (!OPERATION.tryLock()) {
            return countPng(new File(data, DIR), 0);
        }
        try {
            try {
                recover(data);
            } catch (IOException ignored) {
                // A pack that can't be restored is simply counted as it is.
            }
            return countPng(new File(data, DIR), 0);
        } finally {
            OPERATION.unlock();
        }
    }

    /** Every picture under a few directory levels: the pack's {@code sceneart/<scene>/<canvas>.png} is three deep. */
    private static int countPng(File dir, int depth) {
        // Null when `dir` is missing, is a file or can't be listed; that counts as zero.
        File[] kids = dir.listFiles();
        if (kids == null) {
            return 0;
        }
        int n = 0;
        for (File k : kids) {
            if (k.isDirectory()) {
                // Recursion stops below depth 3, so `hd/sceneart/<scene>/` is reached but a
                // picture nested further down is not counted.
                if (depth < 3) {
                    n += countPng(k, depth + 1);
                }
            } else if (k.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Deletes the backup and then the installed pack. Returns false when an operation is in progress or a delete fails.
     */
    static boolean remove(File data) {
        if (data == null) {
            return false;
        }
        if (!OPERATION.tryLock()) {
            return false;
        }
        try {
            // The backup goes first: if `hd` were deleted and the backup delete then failed, the
            // next `recover` would rename the backup back into `hd`.
            return deleteTree(new File(data, DIR + ".previous")) && deleteTree(new File(data, DIR));
        } finally {
            OPERATION.unlock();
        }
    }

    /**
     * Where a zip entry lands inside {@code hd/}, or null for anything the engine has no use for. Pictures must sit in a {@code sceneart/<scene>/} folder pair, wherever that pair is in the zip.
     */
    static String packPath(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Backslash separators are read as slashes, so `sceneart\beach\sky.png` is treated like
        // `sceneart/beach/sky.png`.
        String norm = name.replace('\\', '/');
        // A leading slash would be an absolute path; a trailing one names a folder.
        if (norm.startsWith("/") || norm.endsWith("/")) {
            return null;
        }
        // Nothing that could walk outside the tree is let through, wherever it sits.
        String[] parts = norm.split("/", -1);
        for (String p : parts) {
            if (p.isEmpty() || p.equals(".") || p.equals("..") || p.indexOf(':') >= 0) {
                return null;
            }
        }
        int n = parts.length;
        String low = parts[n - 1].toLowerCase(Locale.ROOT);
        // A manifest anywhere in the zip lands at the pack root.
        if (low.equals("manifest.tsv")) {
            return "manifest.tsv";
        }
        // A bare `.png` has no stem and is refused.
        if (!low.endsWith(".png") || low.length() <= 4) {
            return null;
        }
        String stem = low.substring(0, low.length() - 4);
        // Only a picture under the `sceneart/<scene>/` folder pair is kept.
        if (n >= 3 && parts[n - 3].equalsIgnoreCase("sceneart") && !parts[n - 2].isEmpty()) {
            return "sceneart/" + parts[n - 2].toLowerCase(Locale.ROOT) + "/" + stem + ".png";
        }
        return null;
    }

    /**
     * Installs a pack from a document the user picked. The result's error is set when anything went wrong.
     *
     * A pack with no pictures in it is rejected with the old pack untouched.
     */
    static Result install(Context ctx, Uri uri, File data, long size, Progress progress) {
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("can't open the file");
            }
            return install(in, data, size, progress);
        } catch (IOException | SecurityException e) {
            Result r = new Result();
            r.error = "Couldn't install the pack: " + e.getMessage();
            progress.at(1000);
            return r;
        }
    }

    /** The same install from any stream of zip bytes; the stream is closed. */
    static Result install(InputStream raw, File data, long size, Progress progress) {
        Result r = new Result();
        File tmp = new File(data, DIR + ".import");
        File dst = new File(data, DIR);
        // One-element arrays let the anonymous stream below update these counters.
        long[] read = {0};
        long[] lastUi = {0};
        // Unlike `count` and `remove`, an install waits for a running operation rather than giving
        // up.
        OPERATION.lock();
        try (InputStream source = raw) {
            // Recovery runs before `hd.import` is cleared, so an interrupted install's backup is
            // restored first.
            recover(data);
            if (!deleteTree(tmp)) {
                throw new IOException("could not clear the temporary pack");
            }
            InputStream counted = new FilterInputStream(source) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) {
                        tick(1);
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int k = super.read(b, off, len);
                    if (k > 0) {
                        tick(k);
                    }
                    return k;
                }

                private void tick(long k) {
                    read[0] += k;
                    // Progress is reported at most once per MiB read; with an unknown `size` (0 or
                    // less) it only reports 1000 at the end.
                    if (size > 0 && read[0] - lastUi[0] > (1 << 20)) {
                        lastUi[0] = read[0];
                        // Capped at 999 so 1000 only ever means finished. Example: 30 MB read of
                        // 60 MB reports 500.
                        progress.at((int) Math.min(999, read[0] * 1000 / size));
                    }
                }
            };
            Set<String> seen = new HashSet<>();
            byte[] buf = new byte[1 << 18];
            // The trailing separator stops a sibling such as `hd.import2` from passing the prefix
            // test.
            String root = tmp.getCanonicalPath() + File.separator;
            try (ZipInputStream zip = new ZipInputStream(counted)) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (e.isDirectory()) {
                        continue;
                    }
                    String rel = packPath(e.getName());
                    if (rel == null) {
                        r.skipped++;
                        continue;
                    }
                    // Two entries naming the same place would let the later one win quietly: refuse the pack.
                    if (!seen.add(rel)) {
                        throw new IOException("duplicate picture: " + rel);
                    }
                    File out = new File(tmp, rel);
                    if (!out.getCanonicalPath().startsWith(root)) {
                        r.skipped++;
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("could not create the pack folder");
                    }
                    long written = 0;
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out), 1 << 18)) {
                        int k;
                        while ((k = zip.read(buf)) != -1) {
                            written += k;
                            // The limit counts decompressed bytes, so a small entry that expands
                            // beyond 256 MiB is caught while it streams.
                            if (written > (256L << 20)) {
                                throw new IOException("picture exceeds 256 MB: " + rel);
                            }
                            // Keeps 64 MB free on the data partition.
                            if (data.getUsableSpace() < k + (64L << 20)) {
                                throw new IOException("not enough free space for the expanded pack");
                            }
                            os.write(buf, 0, k);
                        }
                    }
                    if (rel.equals("manifest.tsv")) {
                        r.manifest = true;
                    } else if (!isPng(out)) {
                        // Extension is not evidence: only files with the PNG signature are kept.
                        out.delete();
                        // Forgetting the path lets a later entry with a real PNG at the same place
                        // still be accepted.
                        seen.remove(rel);
                        r.skipped++;
                    } else {
                        r.pictures++;
                    }
                }
            }
            // A zip with only a manifest also lands here; `hd.import` is deleted below and the
            // installed pack is not touched.
            if (r.pictures == 0) {
                r.error = "That zip isn't an HD background pack: no sceneart/<scene>/<canvas>.png pictures in it.";
            } else {
                publish(tmp, dst, new File(data, DIR + ".previous"));
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // A zip entry name that is not valid UTF-8 throws IllegalArgumentException.
            r.error = "Couldn't install the pack: " + e.getMessage();
        } finally {
            try {
                // Runs on every path; after a successful publish `hd.import` has been renamed away
                // and nothing is left to delete.
                deleteTree(tmp);
            } finally {
                OPERATION.unlock();
            }
        }
        // Also sent after an error, so the progress display always closes.
        progress.at(1000);
        return r;
    }

    /** A file with the PNG signature, not one with a name shaped like it. */
    private static boolean isPng(File f) {
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, got = new byte[8];
        try (InputStream in = new FileInputStream(f)) {
            int n = 0, k;
            // A single read may return fewer than 8 bytes; a file shorter than 8 is not a PNG.
            while (n < got.length && (k = in.read(got, n, got.length - n)) > 0) {
                n += k;
            }
            return n == got.length && Arrays.equals(sig, got);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * If a previous operation was interrupted after the old pack was moved to the backup and before the new one took its place, puts the backup back.
     */
    private static void recover(File data) throws IOException {
        File dst = new File(data, DIR);
        File prev = new File(data, DIR + ".previous");
        // If both folders exist, the rename to `hd` already happened and `hd` holds a complete
        // pack; the leftover backup is cleared by the next publish or removal.
        if (prev.exists() && !dst.exists() && !prev.renameTo(dst)) {
            throw new IOException("could not restore the previous pack");
        }
    }

    /**
     * Puts a finished import in place. The old pack moves to {@code prev} first, the new one takes its name, then the backup is deleted; if the move fails, the old pack is put back.
     */
    static void publish(File tmp, File dst, File prev) throws IOException {
        // A stale backup would make the rename of `dst` to `prev` fail.
        if (!deleteTree(prev)) {
            throw new IOException("could not clear the previous pack backup");
        }
        boolean had = dst.exists();
        if (had && !dst.renameTo(prev)) {
            throw new IOException("could not back up the installed pack");
        }
        if (!tmp.renameTo(dst)) {
            // If this restore also fails, the old pack stays in `hd.previous` and the next
            // `recover` brings it back.
            if (had && !prev.renameTo(dst)) {
                throw new IOException("could not restore the old pack; it is kept in hd.previous");
            }
            throw new IOException("could not move the pictures into place; old pack kept");
        }
        // A failed delete here is ignored: the new pack is already in place and the next publish
        // or removal clears the backup.
        deleteTree(prev);
    }

    /** Recursive delete; true when nothing is left. */
    static boolean deleteTree(File f) {
        if (!f.exists()) {
            return true;
        }
        // Null for a plain file, which is then deleted directly.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Stops at the first failure, leaving the rest in place.
                if (!deleteTree(k)) {
                    return false;
                }
            }
        }
        return f.delete();
    }

    /** What a finished operation leaves behind; {@link #message()} is the toast. */
    static final class Result {
        int pictures;
        int skipped;
        boolean manifest;
        String error;

        String message() {
            if (error != null) {
                return error;
            }
            return "HD background pack installed: " + pictures + " pictures"
                    + (skipped > 0 ? " (" + skipped + " other files left out)" : "") + ".";
        }
    }

    /** 0-999 while the zip streams in, 1000 when the install is over. */
    interface Progress {
        void at(int tenths);
    }
}
