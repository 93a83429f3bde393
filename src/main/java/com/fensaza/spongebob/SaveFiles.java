package com.fensaza.spongebob;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads the .sb2 save files kept in saved/. Layout: a 32-byte name, the
 * "SHOT" tag at offset 32, the thumbnail size at 36, the raw RGB565
 * thumbnail from offset 40, then the scene id.
 */
final class SaveFiles {

    static final int THUMB_W = 320, THUMB_H = 240;
    static final int SHOT = 0x53484F54;

    // slot0.sb2 .. slot98.sb2, or quick.sb2
    static final Pattern NAME =
        Pattern.compile("(?:slot([0-9]|[1-8][0-9]|9[0-8])|quick)\\.sb2");

    /** scene id (chapter + level*256 + scene*65536) -> names; index 0 of each entry is the level. */
    private static final String[][][] PLACES = {
        new String[0][],
        {
            {"Intro"},
            {"Bikini Bottom", "Map"},
            {"The Krusty Krab", "", "Dining Room", "Order Counter", "Salad Bar", "Kitchen", "Dish Pit", "Outside", "Storage Cabinet"},
            {"The Neighborhood", "", "Garden", "Front Yard", "Back Yard", "Living Room", "Kitchen", "Parking Sign"},
            {"The Supermarket", "", "Entrance", "Parking Lot", "Checkout", "Food Aisle", "Food Aisle", "Food Aisle", "Parking Lot"},
            {"Goo Lagoon", "", "Beach", "Parking Lot", "Lifeguard Area", "Lifeguard Station", "Sand Castle", "Castle Exit", "Boom Box", "Treasure Chest", "Treasure Chest"},
            {"Downtown", "", "Bus Stop", "Jewelry Shop", "Jewelry Shop Counter", "Bus Stop"},
        },
        {
            {"Intro"},
            {"Rock Bottom", "Map"},
            {"The Bus Station", "", "Ticket Window", "Waiting Area", "Road", "Road", "Road", "Road", "Entrance"},
            {"The Rusty Anchor", "", "Entrance", "Parking Lot", "Bar", "Cola Bar", "Kegs", ""},
            {"WSEA TV", "Camera", "Entrance", "Parking Lot", "News Room", "Studio", "Control Room", "Weather Control Room", "Camera Room", "Broadcast Room", "Stage"},
            {"Marlin's Cave", "", "Entrance", "Magic Hat", "Slot Machine", "Cavern", "Stairs", "Stairs", "", "Exit"},
            null,
        },
        {
            {"Intro"},
            {"Bikini Bottom", "Map"},
            {"The Diner", "", "Outside", "Entrance", "Dining Area", "Jukebox", "Dart Board"},
            {"Jellyfish Fields", "", "Fields", "Fields", "", "Fields"},
            {"Home Lane", "Living Room", "Pineapple Row", "Squidward's House", "Stairs", "Road", "Pineapple Row", "Pyramid", "Stage", "SpongeBob's House", "Living Room"},
            {"Sardine's", "", "Entrance", "Dining Room", "Dining Room"},
            {"Sandy's Tree", "Entrance", "Dome Door", "Picnic Area", "Picnic Table", "Dome", "Picnic Area"},
        },
        {
            {"Intro"},
            {"Bikini Bottom", "Map"},
            {"The Rocket Landing", "", "Bottoms Up", "Phone Booth", "Rocket", ""},
            {"Waverly Hills", "", "Gate", "Fountain", "Rodeo Drive", "Rodeo Drive", "Shack", "", "Shack Back Room", "Mansion Living Room", "Pedestal"},
            {"Sublime Seafoods", "Entrance", "", "Bottoms Up", "Security Gate", "Path", "Entrance", "Dining Room", "Lobby", "Reserved Table", "Binoculars"},
            {"Oxygen Springs", "", "Entrance", "Geysers", "Locker Room", "Geysers", "Locker Room"},
            null,
        },
    };

    private SaveFiles() {}

    /**
     * The slot number (0..98) of a save name, -1 for quick.sb2, or
     * Integer.MIN_VALUE when it isn't a save name at all.
     */
    static int slotOf(String file) {
        // The pattern allows no leading zeros, so slot07.sb2 and slot99.sb2 are not save names.
        // Matching is case-sensitive, which is why readZip lowercases names first.
        Matcher m = NAME.matcher(file);
        // MIN_VALUE is kept apart from -1 so callers can tell a foreign name from the quick save.
        if (!m.matches()) return Integer.MIN_VALUE;
        return m.group(1) == null ? -1 : Integer.parseInt(m.group(1));
    }

    /**
     * Little-endian. A value with the top bit set comes out negative.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
             | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    /** Summary of one saved game. */
    static final class Info {
        String file;       // as in saved/
        int slot;          // 0..98, or -1 for the quick save
        String name = "";  // the name from the file header
        long modified;     // file time
        int scene;         // chapter + level*256 + scene*65536
        int[] thumb;       // ARGB_8888, THUMB_W x THUMB_H, or null
        byte[] data;       // the whole file (for backup/restore), may be null

        /**
         * Builds a new Bitmap on every call.
         */
        Bitmap bitmap() {
            return thumb == null ? null
                : Bitmap.createBitmap(thumb, THUMB_W, THUMB_H, Bitmap.Config.ARGB_8888);
        }

        /**
         * These are the same low four bits that prettyName reads.
         */
        int chapter() {
            return scene & 0xF;
        }

        String label() {
            // Shown 1-based, so slot0 is "Slot 1".
            return slot < 0 ? "Quick save" : "Slot " + (slot + 1);
        }

        String place() {
            return prettyName(scene);
        }

        String date() {
            // A zero or negative time shows nothing.
            if (modified <= 0) return "";
            return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
                .format(new Date(modified));
        }
    }

    static final int MAX_SAVE = 4 * 1024 * 1024;       // any single save, anywhere
    static final int MAX_ENTRIES = 128;                 // files we read out of a .zip

    /**
     * Parses a save: the header, the name, the scene id and, when asked
     * for, the thumbnail. null when it isn't a save.
     */
    static Info parse(String file, byte[] b, int len, long modified, boolean thumbnail) {
        // 44 is the 40-byte header plus the 4-byte scene id, the smallest save there can be.
        if (len < 44 || u32(b, 32) != SHOT) return null;
        Info s = new Info();
        s.file = file;
        s.slot = slotOf(file);
        s.modified = modified;
        // The name ends at the first NUL, or after 32 bytes.
        int n = 0;
        while (n < 32 && b[n] != 0) n++;
        // ISO-8859-1 maps each byte to one char, and every Java platform must support it, so the
        // catch only satisfies the checked exception.
        try { s.name = new String(b, 0, n, "ISO-8859-1").trim(); }
        catch (UnsupportedEncodingException e) { s.name = ""; }

        int count = u32(b, 36);
        int o = 40;
        if (count > 0) {
            // The thumbnail and the 4-byte scene id after it must both fit in len.
            if (count > len - o - 4) return null;    // thumbnail runs past the end
            // A full thumbnail is 320*240*2 = 153600 bytes. A smaller count is never decoded but
            // is still stepped over.
            if (thumbnail && count >= THUMB_W * THUMB_H * 2) {
                int[] px = new int[THUMB_W * THUMB_H];
                for (int i = 0; i < px.length; i++) {
                    int v = (b[o + i * 2] & 0xFF) | ((b[o + i * 2 + 1] & 0xFF) << 8);
                    int r = (v >> 11) & 0x1F, gg = (v >> 5) & 0x3F, bl = v & 0x1F;
                    // Each 5- or 6-bit channel is widened to 8 bits by repeating its top bits.
                    // r=31 gives 248|7 = 255 and r=0 gives 0, so full white and black survive.
                    px[i] = 0xFF000000
                        | ((r << 3 | r >> 2) << 16) | ((gg << 2 | gg >> 4) << 8)
                        | (bl << 3 | bl >> 2);
                }
                s.thumb = px;
            }
            o += count;
        }
        if (o + 4 > len) return null;
        s.scene = u32(b, o);
        return s;
    }

    /** null when f isn't a save we can read. */
    static Info read(File f, boolean thumbnail) {
        // The length is checked before allocating, so a file over MAX_SAVE is rejected unread.
        long len = f.length();
        if (len < 44 || len > MAX_SAVE) return null;
        // Only this prefix is read. parse gets the count actually read, which is smaller if the
        // file ends early.
        int want = (int) Math.min(len, 153708L);
        byte[] b = new byte[want];
        try (InputStream in = new FileInputStream(f)) {
            int n = 0, r;
            while (n < want && (r = in.read(b, n, want - n)) > 0) n += r;
            return parse(f.getName(), b, n, f.lastModified(), thumbnail);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Every readable save: the quick save first, then slots 0..98. */
    static List<Info> list(File saved, boolean thumbnails) {
        List<Info> out = new ArrayList<>();
        Info q = read(new File(saved, "quick.sb2"), thumbnails);
        if (q != null) out.add(q);
        for (int i = 0; i <= 98; i++) {
            Info s = read(new File(saved, "slot" + i + ".sb2"), thumbnails);
            if (s != null) out.add(s);
        }
        return out;
    }

    /**
     * The save the launcher should offer to jump right back into: the slot
     * named by the Save= setting in one of configs, else the most recently
     * written save.
     */
    static Info last(File saved, File... configs) {
        // Configs are tried in order. A Save= slot with no readable save falls through to the next
        // config.
        for (File cfg : configs) {
            int slot = saveSetting(cfg);
            if (slot < 0) continue;                   // no usable setting
            Info s = read(new File(saved, "slot" + slot + ".sb2"), true);
            if (s != null) return s;
        }
        Info best = null;
        // The scan skips thumbnails and only the winner is read again with one. With strict >, a
        // tie keeps the earlier entry, so the quick save beats a slot.
        for (Info s : list(saved, false))
            if (best == null || s.modified > best.modified) best = s;
        return best == null ? null : read(new File(saved, best.file), true);
    }

    /**
     * The Save= value of a settings file: 0..98 is a slot, -1 means none
     * (also for a missing, oversized or unreadable file).
     */
    private static int saveSetting(File cfg) {
        // The 4096 cap bounds the buffer and keeps the int cast exact.
        if (cfg == null || !cfg.isFile() || cfg.length() > 4096) return -1;
        try (InputStream in = new FileInputStream(cfg)) {
            byte[] b = new byte[(int) cfg.length()];
            int n = 0, r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            for (String line : new String(b, 0, n, "UTF-8").split("\n")) {
                line = line.trim();
                // Only the first Save= line counts. If its value is out of range or won't parse,
                // the result is -1 and later lines are never looked at.
                if (!line.startsWith("Save=")) continue;
                int v = Integer.parseInt(line.substring(5).trim());
                return v >= 0 && v <= 98 ? v : -1;
            }
        } catch (IOException | NumberFormatException | SecurityException e) {
            // treated as no setting
        }
        return -1;
    }

    /** Is there a non-empty file of this name in saved/? */
    static boolean used(File saved, String file) {
        File f = new File(saved, file);
        return f.isFile() && f.length() > 0;
    }

    // --- Backup and restore ---
    //
    // A .zip with the save files as saved/<name>; readZip() matches entries
    // by file name, whatever folders are above them.

    static void exportZip(File saved, List<Info> saves, OutputStream raw) throws IOException {
        // Closing zip also closes raw.
        try (ZipOutputStream zip = new ZipOutputStream(raw)) {
            byte[] buf = new byte[16 * 1024];
            for (Info s : saves) {
                File f = new File(saved, s.file);
                // readZip strips the saved/ prefix again.
                ZipEntry e = new ZipEntry("saved/" + s.file);
                e.setTime(f.lastModified());
                zip.putNextEntry(e);
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buf)) > 0; )
                        zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Every valid save inside a .zip. Entries are matched by their file name
     * (ignoring any folders above it); entries that aren't saves are skipped.
     * Too many entries or an oversized save throws.
     */
    static List<Info> readZip(InputStream raw) throws IOException {
        List<Info> out = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry e;
            byte[] buf = new byte[16 * 1024];
            int entries = 0;
            while ((e = zip.getNextEntry()) != null) {
                // Directories count toward the limit too.
                if (++entries > MAX_ENTRIES) throw new IOException("too many files in the .zip");
                if (e.isDirectory()) continue;
                // Backslashes count as folder separators and the name is lowercased, so
                // SAVED\Slot3.SB2 is read as slot3.sb2.
                String base = e.getName().replace('\\', '/');
                base = base.substring(base.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                if (slotOf(base) == Integer.MIN_VALUE) continue;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int n; (n = zip.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                    // The size is checked while reading, so an oversized entry stops at most one
                    // buffer past MAX_SAVE.
                    if (data.size() > MAX_SAVE) throw new IOException(base + " is too big to be a save");
                }
                byte[] b = data.toByteArray();
                // getTime() is -1 when an entry has no time. It maps to 0, which date() shows as
                // an empty string.
                Info s = parse(base, b, b.length, e.getTime() > 0 ? e.getTime() : 0, true);
                if (s == null) continue;
                // Kept so importSaves can write the file back byte for byte.
                s.data = b;
                // One slot, one entry: the last one read wins.
                for (int i = 0; i < out.size(); i++)
                    if (out.get(i).file.equals(base)) { out.remove(i); break; }
                // A replacement goes to the end, so the order follows each file's last occurrence.
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Writes saves into saved/. freeSlots puts each one into the first unused
     * slot instead of under its own file name.
     */
    static List<String> importSaves(File saved, List<Info> saves, boolean freeSlots) throws IOException {
        if (!saved.isDirectory() && !saved.mkdirs())
            throw new IOException("no saved/ folder");
        List<String> done = new ArrayList<>();
        // Which slots are taken right now
        boolean[] taken = new boolean[99];
        // Computed once and updated as slots are handed out, so two saves in one call never share
        // a slot.
        for (int i = 0; i <= 98; i++) taken[i] = used(saved, "slot" + i + ".sb2");
        // A throw partway through leaves the saves before it already written.
        for (Info s : saves) {
            String target = s.file;
            if (freeSlots) {
                int slot = -1;
                // Only slot files are scanned, so under freeSlots the quick save also lands in a
                // numbered slot.
                for (int i = 0; i <= 98; i++) if (!taken[i]) { slot = i; break; }
                if (slot < 0) throw new IOException("all 99 slots are used");
                taken[slot] = true;
                target = "slot" + slot + ".sb2";
            }
            // Only own-name targets can be skipped; freeSlots targets always match.
            if (slotOf(target) == Integer.MIN_VALUE) continue;   // not a save name
            // Writing to .tmp and then renaming means dest is only replaced by a complete file.
            File tmp = new File(saved, target + ".tmp"), dest = new File(saved, target);
            try (OutputStream out = new FileOutputStream(tmp)) {
                // s.data must be set, as it is for every Info that readZip returns.
                out.write(s.data);
            }
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                throw new IOException("could not write " + target);
            }
            // The label names the source and the arrow the destination, both 1-based.
            done.add(s.label() + " -> "
                + (slotOf(target) < 0 ? "quick save" : "slot " + (slotOf(target) + 1)));
        }
        return done;
    }

    /** "The Krusty Krab - Kitchen", "Bikini Bottom", "Chapter 9, Level 0, Scene 0", ... */
    static String prettyName(int scene) {
        // Example: 2 + 3*256 + 4*65536 gives ch 2, lv 3, sc 4, which reads "The Rusty Anchor -
        // Cola Bar".
        int ch = scene & 15, lv = (scene >> 8) & 15, sc = (scene >> 16) & 15;
        // PLACES[0] is empty so chapter numbers index directly. Null rows and levels past a
        // chapter's last row fall back to the numeric form.
        String[] p = (ch >= 1 && ch <= 4 && lv <= 6 && lv < PLACES[ch].length)
            ? PLACES[ch][lv] : null;
        if (p == null) return "Chapter " + ch + ", Level " + lv + ", Scene " + sc;
        // Levels 0 and 1 are named by their level alone.
        if (lv == 0 || lv == 1) return p[0];
        // Scene sc is at p[sc + 1], and only scenes 0..9 are named. A missing or empty entry gives
        // "Area n".
        String room = sc + 1 < p.length && sc < 10 ? p[sc + 1] : null;
        return (room == null || room.length() == 0)
            ? p[0] + " - Area " + sc : p[0] + " - " + room;
    }
}
