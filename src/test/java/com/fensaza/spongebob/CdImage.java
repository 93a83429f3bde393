/*
 * Builds a disc image for import tests. write lays the given files out as a header file and a data
 * file in an InstallShield cabinet, then iso places both in a SETUP folder of an ISO 9660 image.
 * Each file is deflated in 32 KiB chunks, and its offset and sizes go into the header's file
 * descriptors. The header's offset table holds directory names first, then file descriptors. write
 * relies on the map's keySet and values iterating in the same order, so data offsets and
 * descriptors pair up by index.
 */
package com.fensaza.spongebob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Test helper: a small ISO 9660 image holding an InstallShield (version 5) cabinet,
 * SETUP/DATA1.HDR and SETUP/DATA1.CAB, with the given files, deflated in 32 KiB chunks.
 */
final class CdImage {

    private CdImage() {}

    /** Files are keyed by path; one folder level ("Movies/intro.txt") is kept as a cabinet folder. */
    static File write(File out, Map<String, byte[]> files) throws IOException {
        // The root "" is always directory 0. Other folders follow in first-seen order, so
        // "Movies/intro.txt" yields the list ["", "Movies"].
        List<String> dirs = new ArrayList<>();
        dirs.add("");
        for (String path : files.keySet()) {
            String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
            if (!dirs.contains(dir)) dirs.add(dir);
        }
        // data1.cab: common header, volume header, then [u16 length][raw deflate] per file.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<int[]> where = new ArrayList<>();   // {offset, compressed size, expanded size}
        for (byte[] b : files.values()) {
            int start = data.size();
            // Each chunk of up to 32768 bytes is deflated alone as raw deflate with no zlib
            // wrapper. A 70000-byte file gives chunks of 32768, 32768 and 4464 bytes, and an empty
            // file writes no chunk.
            for (int o = 0; o < b.length; o += 32768) {
                Deflater d = new Deflater(9, true);
                d.setInput(b, o, Math.min(32768, b.length - o));
                d.finish();
                // The 40000-byte output buffer leaves room for the deflated form of one 32768-byte
                // chunk.
                byte[] z = new byte[40000];
                int n = d.deflate(z);
                data.write(n & 0xFF);
                // The chunk length is written as a little-endian u16: the low byte first, then n
                // shifted right by 8, since write keeps only the low 8 bits.
                data.write(n >> 8);
                data.write(z, 0, n);
            }
            where.add(new int[] {60 + start, data.size() - start, b.length});
        }
        ByteBuffer cab = le(60 + data.size());
        common(cab, 0);
        cab.putInt(20, 60).putInt(28, 0).putInt(32, files.size() - 1);
        cab.position(60);
        cab.put(data.toByteArray());

        // data1.hdr: common header, cabinet descriptor at 0x200, file table at +0x300.
        int table = 0x300, count = dirs.size() + files.size();
        ByteBuffer hdr = le(0x2000);
        common(hdr, 0x200);
        // Table offsets are relative to the descriptor at 0x200. Names and file descriptors start
        // right after the count four-byte slots, and each slot holds an entry's offset from the
        // table start.
        int cd = 0x200, at = table + count * 4;
        hdr.putInt(cd + 0x0c, table).putInt(cd + 0x14, 0x1000).putInt(cd + 0x18, 0x1000)
            .putInt(cd + 0x1c, dirs.size()).putInt(cd + 0x28, files.size());
        int slot = 0;
        for (String dir : dirs) {
            hdr.putInt(cd + table + 4 * slot++, at - table);
            // Folder names are stored with backslashes, and each slot points at its name string.
            at = string(hdr, cd + at, dir.replace('/', '\\')) - cd;
        }
        int i = 0;
        for (String path : files.keySet()) {
            String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
            int name = at;
            // A file's name string comes first, and its slot then points at the 0x3a-byte
            // descriptor written right after the name. The descriptor holds the name's table
            // offset, the folder index, 4 at +8, the expanded size, the compressed size and the
            // data offset.
            at = string(hdr, cd + at, path.substring(path.lastIndexOf('/') + 1)) - cd;
            hdr.putInt(cd + table + 4 * slot++, at - table);
            int[] w = where.get(i++);
            hdr.putInt(cd + at, name - table).putShort(cd + at + 4, (short) dirs.indexOf(dir))
                .putShort(cd + at + 8, (short) 4).putInt(cd + at + 10, w[2]).putInt(cd + at + 14, w[1])
                .putInt(cd + at + 38, w[0]);
            at += 0x3a;
        }
        // Overwrites the value common wrote at 16 with the end of the file table. All names and
        // descriptors must fit in the fixed 0x2000-byte header.
        hdr.putInt(16, cd + at);

        Map<String, byte[]> setup = new LinkedHashMap<>();
        // The LinkedHashMap keeps the header first, so it gets the first data sector.
        setup.put("DATA1.HDR;1", hdr.array());
        setup.put("DATA1.CAB;1", cab.array());
        Files.write(out.toPath(), iso(setup));
        return out;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void common(ByteBuffer b, int descriptor) {
        // Both files share these leading words; only the descriptor offset at 12 differs, 0 for
        // the cabinet and 0x200 for the header.
        b.putInt(0, 0x28635349).putInt(4, 0x01005000).putInt(12, descriptor).putInt(16, 0x1000);
    }

    /** A NUL-terminated string at {@code at}; returns the position after it. */
    private static int string(ByteBuffer b, int at, String s) {
        byte[] z = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int k = 0; k < z.length; k++) b.put(at + k, z[k]);
        return at + z.length + 1;
    }

    /** An ISO 9660 image with the files in a SETUP folder under the root. */
    private static byte[] iso(Map<String, byte[]> files) {
        // Sector 16 holds the primary volume descriptor, 17 the terminator, 18 the root directory,
        // 19 SETUP, and file data starts at 20. Each file takes its size rounded up to whole
        // 2048-byte sectors.
        int sector = 2048, first = 20, lba = first;
        List<Integer> starts = new ArrayList<>();
        for (byte[] f : files.values()) {
            starts.add(lba);
            lba += (f.length + sector - 1) / sector;
        }
        ByteBuffer img = le(lba * sector);
        img.put(16 * sector, (byte) 1).put(17 * sector, (byte) 255);
        for (int s : new int[] {16, 17}) {
            img.position(s * sector + 1);
            img.put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        }
        // Writes the volume size in sectors and the block size, then the root directory record
        // inside the primary descriptor.
        img.putInt(16 * sector + 80, lba).putShort(16 * sector + 128, (short) sector);
        record(img, 16 * sector + 156, 18, sector, true, new byte[] {0});
        // Name byte 0 is the "." entry and byte 1 is the ".." entry. The root's ".." points back
        // to itself at sector 18.
        int at = record(img, 18 * sector, 18, sector, true, new byte[] {0});
        at = record(img, at, 18, sector, true, new byte[] {1});
        record(img, at, 19, sector, true, "SETUP".getBytes(StandardCharsets.US_ASCII));
        at = record(img, 19 * sector, 19, sector, true, new byte[] {0});
        at = record(img, at, 18, sector, true, new byte[] {1});
        int k = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            at = record(img, at, starts.get(k), f.getValue().length, false,
                    f.getKey().getBytes(StandardCharsets.US_ASCII));
            img.position(starts.get(k++) * sector);
            img.put(f.getValue());
        }
        return img.array();
    }

    private static int record(ByteBuffer b, int at, int lba, int size, boolean dir, byte[] name) {
        // A record is 33 bytes plus the name, plus a pad byte when the name length is even, so the
        // total stays even. "SETUP" gives 38 bytes, and a one-byte name gives 34.
        int len = 33 + name.length + (name.length % 2 == 0 ? 1 : 0);
        b.put(at, (byte) len).putInt(at + 2, lba).putInt(at + 10, size)
            .put(at + 25, (byte) (dir ? 2 : 0)).put(at + 32, (byte) name.length);
        // The LBA and size are stored both-endian, so the buffer briefly switches to big-endian
        // for the second copies and then switches back.
        b.order(ByteOrder.BIG_ENDIAN).putInt(at + 6, lba).putInt(at + 14, size).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < name.length; i++) b.put(at + 33 + i, name[i]);
        return at + len;
    }
}
