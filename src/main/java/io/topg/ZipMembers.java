/*
 * Checks a ZIP archive against a supplied index of members (path, SHA-256, sizes, CRC, offsets),
 * then extracts single members into a cache directory named by content hash. The constructor
 * checks the end record and compares a SHA-256 of the central directory with dirSha. It then
 * matches every central header to its declared member and walks the local headers in offset order,
 * recording each member's body offset in Member.body, which extract later relies on. extract reads
 * only that body, inflates it when the method is 8, verifies it, and publishes it by renaming a
 * temp file. retire deletes the cached files and the directory.
 */
package io.topg;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class ZipMembers {
    private final File archive, cache; private final List<Member> members;
    public ZipMembers(File a, File c, long size, long total, long dirOffset, long dirSize, String dirSha, List<Member> entries) throws IOException {
        // The directory must end exactly where the 22-byte end record begins, so a trailing
        // archive comment is impossible. For example, size 1000 with dirSize 178 requires
        // dirOffset 800.
        if (a == null || a.length() != size || size < 22 || dirOffset < 0 ||
            dirSize < 1 || dirSize > 16_777_216L || dirOffset + dirSize != size - 22 ||
            dirSha == null || !dirSha.matches("[a-f0-9]{64}") || total < 0 ||
            total > 536_870_912L || entries == null || entries.size() < 1 || entries.size() > 20_001)
            throw new IOException("ZIP envelope limit");
        archive = a.getCanonicalFile(); cache = c.getCanonicalFile();
        // Comparing the canonical and absolute forms rejects paths that resolve through a symbolic
        // link.
        if (!archive.equals(a.getAbsoluteFile()) || !cache.equals(c.getAbsoluteFile()))
            throw new IOException("ZIP cache link");
        // mkdirs can fail when the directory appears concurrently, so isDirectory is checked again
        // before giving up.
        if (!cache.isDirectory() && !cache.mkdirs() && !cache.isDirectory())
            throw new IOException("ZIP cache storage");
        members = Collections.unmodifiableList(new ArrayList<>(entries));
        HashSet<String> paths = new HashSet<>(); long declared = 0;
        for (Member m : entries) {
            // Paths that differ only in letter case count as duplicates.
            if (!paths.add(m.path.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT)))
                throw new IOException("ZIP duplicate member");
            // The sum is checked after every addition, so it stops at the limit, and it must then
            // equal total exactly.
            declared += m.bytes; if (declared > 536_870_912L) throw new IOException("ZIP expanded limit");
        }
        if (declared != total) throw new IOException("ZIP expanded identity");
        long end = 0;
        try (RandomAccessFile z = new RandomAccessFile(archive, "r")) {
            byte[] e = new byte[22]; z.seek(size - 22); z.readFully(e);
            // The end record is checked for its signature, zero disk numbers, entry counts equal
            // to the list size, matching directory size and offset, and zero comment length.
            if (u32(e, 0) != 0x06054b50L || u16(e, 4) != 0 || u16(e, 6) != 0 ||
                u16(e, 8) != entries.size() || u16(e, 10) != entries.size() || u32(e, 12) != dirSize ||
                u32(e, 16) != dirOffset || u16(e, 20) != 0)
                throw new IOException("ZIP directory envelope");
            z.seek(dirOffset); MessageDigest digest = digest(); byte[] page = new byte[32_768]; long remaining = dirSize;
            while (remaining > 0) {
                int read = (int) Math.min(page.length, remaining); z.readFully(page, 0, read); digest.update(page, 0, read); remaining -= read;
            }
            if (!hex(digest.digest()).equals(dirSha)) throw new IOException("ZIP directory SHA256");
            // After hashing, the reader seeks back so the headers are parsed from the start of the
            // same bytes that were hashed.
            z.seek(dirOffset); Set<String> seen = new HashSet<>();
            Map<String, Member> declaredMembers = new HashMap<>();
            for (Member member : entries) declaredMembers.put(member.path, member);
            for (int index = 0; index < entries.size(); index++) {
                // Each central header is a fixed 46 bytes. Flags are at offset 8, method at 10,
                // and the name, extra and comment lengths at 28, 30 and 32.
                byte[] head = new byte[46]; z.readFully(head); int names = u16(head, 28);
                int fields = u16(head, 30), comments = u16(head, 32), flags = u16(head, 8), method = u16(head, 10);
                // The high 16 bits of the external attributes hold a Unix mode, and the 0xf000
                // mask keeps its file type. Only 0 (no mode) or 0x8000 (regular file) pass.
                int type = (int) (u32(head, 38) >>> 16) & 0xf000;
                // The header must have version needed at most 20 and no flag other than bit 11
                // (UTF-8). It must also have no extra field or comment, start disk 0, and the DOS
                // directory bit 0x10 clear.
                if (u32(head, 0) != 0x02014b50L || u16(head, 6) > 20 ||
                    (flags & ~0x800) != 0 || names < 1 || names > 4096 ||
                    fields != 0 || comments != 0 || u16(head, 34) != 0 ||
                    (type != 0 && type != 0x8000) || (u32(head, 38) & 0x10) != 0)
                    throw new IOException("unsupported ZIP member header");
                byte[] nameBytes = new byte[names]; z.readFully(nameBytes);
                String path = new String(nameBytes, StandardCharsets.UTF_8);
                Member declaredMember = declaredMembers.get(path);
                // Re-encoding the decoded name rejects byte sequences that are not valid UTF-8.
                // seen rejects a directory that lists one path twice.
                if (!Arrays.equals(nameBytes, path.getBytes(StandardCharsets.UTF_8)) ||
                    declaredMember == null || !seen.add(path) ||
                    method != declaredMember.method || u32(head, 16) != declaredMember.crc ||
                    u32(head, 20) != declaredMember.compressed || u32(head, 24) != declaredMember.bytes ||
                    u32(head, 42) != declaredMember.offset)
                    throw new IOException("ZIP directory member differs");
            }
            // After exactly entries.size() headers, the pointer must sit at the directory's end,
            // so no extra bytes hide inside it.
            if (z.getFilePointer() != dirOffset + dirSize) throw new IOException("ZIP unexpected directory data");
            List<Member> byOffset = new ArrayList<>(entries);
            Collections.sort(byOffset, new Comparator<Member>() {
                public int compare(Member l, Member r) { return Long.compare(l.offset, r.offset); }
            });
            long cursor = 0;
            for (Member m : byOffset) {
                // cursor is the end of the previous body, which forbids overlap. For example, a
                // body at 100 with 50 compressed bytes sets cursor to 150, so the next offset must
                // be at least 150. An offset above dirOffset minus 30 leaves no room for a local
                // header.
                if (m.offset < cursor || m.offset > dirOffset - 30)
                    throw new IOException("ZIP overlapping member");
                z.seek(m.offset); byte[] head = new byte[30]; z.readFully(head);
                int names = u16(head, 26), fields = u16(head, 28);
                // The 30-byte local header must repeat the central values and carry no extra
                // field.
                if (u32(head, 0) != 0x04034b50L || u16(head, 4) > 20 ||
                    (u16(head, 6) & ~0x800) != 0 || u16(head, 8) != m.method ||
                    u32(head, 14) != m.crc ||
                    u32(head, 18) != m.compressed || u32(head, 22) != m.bytes ||
                    names < 1 || names > 4096 || fields != 0)
                    throw new IOException("ZIP local header differs");
                byte[] name = new byte[names]; z.readFully(name);
                if (!Arrays.equals(name, m.path.getBytes(StandardCharsets.UTF_8)))
                    throw new IOException("ZIP local path differs");
                // With no extra field, the body starts directly after the name.
                m.body = z.getFilePointer();
                cursor = m.body + m.compressed;
                // Stored members (method 0) must have equal compressed and expanded sizes.
                if (cursor > dirOffset || (m.method == 0 && m.bytes != m.compressed))
                    throw new IOException("ZIP member outside archive");
            }
        }
    }
    public Member member(int i) throws IOException { if (i < 0 || i >= members.size()) throw new IOException("unknown ZIP member"); return members.get(i); }
    private static boolean safe(String s) {
        if (s == null || s.isEmpty() || s.startsWith("/") ||
            s.indexOf('\\') >= 0 || s.indexOf(':') >= 0 ||
            s.indexOf('?') >= 0 || s.indexOf('#') >= 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i); if (c < 0x20 || c == 0x7f) return false;
        }
        // Splitting with limit -1 keeps empty segments, so "a//b", "a/", "./x" and ".git/f" are
        // all rejected.
        for (String n : s.split("/", -1)) if (n.isEmpty() || n.startsWith(".")) return false;
        return true;
    }
    public synchronized File extract(int index, RangeDownloader.Cancel cancel) throws IOException {
        // The cache file is named by the expected SHA-256, so a verified file is reused on later
        // calls through valid.
        Member m = member(index); cancel.check(); final File cached = new File(cache, m.sha); if (!cached.getCanonicalFile().equals(cached.getAbsoluteFile()))
            throw new IOException("ZIP member cache link");
        if (valid(cached, m)) { return cached; }
        if (cached.exists() && !cached.delete()) throw new IOException("ZIP corrupt cache removal");
        // The check requires 16 MiB of headroom beyond the member's expanded size.
        if (cache.getUsableSpace() < m.bytes + 16_777_216L) throw new IOException("ZIP member storage exhausted");
        File tmp = new File(cache, m.sha + ".partial"); if (!tmp.getCanonicalFile().equals(tmp.getAbsoluteFile()))
            throw new IOException("ZIP member staging link");
        if (tmp.exists() && !tmp.delete()) throw new IOException("ZIP interrupted member cleanup");
        // ZIP deflate data has no zlib header, which is why nowrap is true.
        Inflater inflater = m.method == 8 ? new Inflater(true) : null;
        try (RandomAccessFile z = new RandomAccessFile(archive, "r")) {
            // remaining is a one-element array so the anonymous stream can decrement it.
            z.seek(m.body); final long[] remaining = { m.compressed };
            // Reads only the member's compressed body from the archive.
            InputStream input = new InputStream() {
                public int read() throws IOException {
                    // The stream returns -1 once the body is used up. An archive ending earlier
                    // throws EOFException.
                    if (remaining[0] == 0) return -1; int b = z.read(); if (b < 0) throw new EOFException(); remaining[0]--; return b;
                }
                public int read(byte[] data, int offset, int length) throws IOException {
                    if (remaining[0] == 0) return -1; int read = z.read(data, offset, (int) Math.min(length, remaining[0]));
                    if (read < 0) throw new EOFException(); remaining[0] -= read; return read;
                }
            };
            if (inflater != null) input = new InflaterInputStream(input, inflater, 65_536);
            MessageDigest digest = digest(); CRC32 crc = new CRC32();
            long written = 0; byte[] page = new byte[65_536];
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                while (true) {
                    cancel.check(); int read = input.read(page); if (read < 0) break; if (read == 0) continue;
                    // Output larger than the declared size aborts at once rather than after the
                    // whole body is inflated.
                    written += read; if (written > m.bytes) throw new IOException("ZIP decompression exceeds index");
                    output.write(page, 0, read); digest.update(page, 0, read); crc.update(page, 0, read);
                }
            }
            // The result must match the declared size, SHA-256 and CRC, and the whole compressed
            // body must be consumed. When inflating, the inflater must also have finished after
            // reading exactly the compressed byte count.
            if (written != m.bytes || !hex(digest.digest()).equals(m.sha) ||
                crc.getValue() != m.crc || remaining[0] != 0 || (inflater != null &&
                (!inflater.finished() || inflater.getBytesRead() != m.compressed)))
                throw new IOException("ZIP decoded member identity");
            cancel.check();
            // Renaming publishes only a fully verified file under its final name.
            if (!tmp.renameTo(cached)) throw new IOException("ZIP member publication");
            return cached;
        } finally {
            if (inflater != null) inflater.end();
            // When any check fails, the partial file is removed here. After a successful rename,
            // tmp no longer exists.
            if (tmp.exists() && !tmp.delete()) throw new IOException("ZIP member staging cleanup");
        }
    }
    public synchronized void retire() throws IOException {
        for (Member m : members) for (String n : new String[] { m.sha, m.sha + ".partial" }) {
            File f = new File(cache, n); if (!f.getCanonicalFile().equals(f.getAbsoluteFile()))
                throw new IOException("ZIP retirement link");
            if (f.exists() && !f.delete()) throw new IOException("ZIP member retirement");
        }
        // delete fails if other files remain, and the exists check then turns that into an
        // exception.
        if (!cache.delete() && cache.exists()) throw new IOException("ZIP cache retirement");
    }
    private static boolean valid(File f, Member m) throws IOException {
        // A size mismatch skips hashing. Otherwise the whole file is hashed and compared with the
        // expected SHA-256.
        if (!f.isFile() || f.length() != m.bytes) return false;
        MessageDigest d = digest(); byte[] b = new byte[32_768];
        try (InputStream in = new FileInputStream(f)) {
            for (int r; (r = in.read(b)) >= 0;) if (r > 0) d.update(b, 0, r);
        }
        return hex(d.digest()).equals(m.sha);
    }
    /**
     * ZIP integers are little-endian, so the low byte comes first.
     */
    private static int u16(byte[] b, int o) { return (b[o] & 255) | ((b[o + 1] & 255) << 8); }
    private static long u32(byte[] b, int o) { return (u16(b, o) & 65_535L) | (((long) u16(b, o + 2)) << 16); }
    private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * The output is lowercase hex, which is the form the index hashes must use under their regex.
     */
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 255)); return s.toString(); }
    /**
     * Every field is final except body, which the ZipMembers constructor fills in.
     */
    public static final class Member {
        public final String path, sha, mime; public final long bytes, compressed, offset, crc; public final int method; long body;
        public Member(String p, String s, String t, long n, long c, long o, long r, int m) {
            // Sizes are capped at 512 MiB, CRC must fit in 32 bits, and only methods 0 (stored)
            // and 8 (deflate) are accepted.
            if (!safe(p) || s == null || !s.matches("[a-f0-9]{64}") ||
                t == null || t.length() > 128 || n < 0 || n > 536_870_912L || c < 0 ||
                o < 0 || r < 0 || r > 0xffff_ffffL || (m != 0 && m != 8)) throw new IllegalArgumentException("invalid ZIP member index");
            path = p; sha = s; mime = t; bytes = n; compressed = c; offset = o; crc = r; method = m;
        }
    }
}
