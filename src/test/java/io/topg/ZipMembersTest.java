/*
 * Builds a two-member ZIP with Host.zip, patches chosen header bytes through a little-endian
 * ByteBuffer, and checks that ZipMembers refuses each fault with a plain IOException. The member
 * index handed to ZipMembers is read back from the altered bytes, so only the fault under test
 * disagrees.
 */
package io.topg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Faults in a downloaded game.zip that an install must refuse. */
public class ZipMembersTest {
    private static final byte[] FIRST = "first member".getBytes(UTF_8), SECOND = "second member ".repeat(40).getBytes(UTF_8);
    private final byte[] zip = zip();
    private File folder;

    private static byte[] zip() {
        try {
            return Host.zip("a.txt", FIRST, "b.txt", SECOND);
        } catch (Exception impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Before
    public void folder() throws Exception {
        folder = Files.createTempDirectory("topg-zip").toFile();
    }

    @After
    public void clean() {
        Host.delete(folder);
    }

    private ByteBuffer little(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int directory(byte[] bytes) {
        // With no archive comment, the 22-byte end record's directory offset field sits at length
        // - 6.
        return little(bytes).getInt(bytes.length - 6);
    }

    /** The central directory record of member i. */
    private int record(byte[] bytes, int i) {
        int at = directory(bytes);
        // Steps over 46 fixed bytes plus the name length at byte 28 and ignores the extra and
        // comment lengths, which holds only while earlier records carry none.
        for (ByteBuffer b = little(bytes); i-- > 0; ) at += 46 + b.getShort(at + 28);
        return at;
    }

    private List<ZipMembers.Member> members(byte[] bytes) {
        return members(bytes, FIRST, SECOND);
    }

    /** The index the server would publish for these bytes, read off their central directory. */
    private List<ZipMembers.Member> members(byte[] bytes, byte[]... contents) {
        List<ZipMembers.Member> members = new ArrayList<>();
        ByteBuffer b = little(bytes);
        for (int i = 0; i < contents.length; i++) {
            int at = record(bytes, i);
            byte[] data = contents[i];
            // Central header offsets: 20 compressed size, 42 local header offset, 16 CRC-32 made
            // unsigned, 10 method. The hash and size come from the given contents.
            members.add(new ZipMembers.Member(new String(bytes, at + 46, b.getShort(at + 28), UTF_8), Host.sha(data),
                    "text/plain", data.length, b.getInt(at + 20), b.getInt(at + 42), b.getInt(at + 16) & 0xffffffffL,
                    b.getShort(at + 10)));
        }
        return members;
    }

    private ZipMembers open(byte[] bytes, List<ZipMembers.Member> members) throws Exception {
        File file = new File(folder, "game.zip");
        Files.write(file.toPath(), bytes);
        // The directory is assumed to end where the 22-byte end record begins.
        int offset = directory(bytes), size = bytes.length - 22 - offset;
        long total = members.stream().mapToLong(member -> member.bytes).sum();
        return new ZipMembers(file, new File(folder, "members"), bytes.length, total, offset,
                size, Host.sha(Arrays.copyOfRange(bytes, offset, offset + size)), members);
    }

    private void refused(byte[] bytes, List<ZipMembers.Member> members, int extract) {
        try {
            open(bytes, members).extract(extract, new RangeDownloader.Cancel());
            fail("a faulty archive was accepted");
        } catch (Exception expected) {
            // An IOException subclass fails this exact class check. The AssertionError from fail
            // is an Error and escapes the catch.
            assertEquals(IOException.class, expected.getClass());
        }
    }

    @Test
    public void memberNotMatchingItsHashOrCrcIsRefused() throws Exception {
        List<ZipMembers.Member> members = members(zip);
        ZipMembers.Member second = members.get(1);
        // Member 1 declares FIRST's hash while its headers stay intact.
        members.set(1, new ZipMembers.Member(second.path, Host.sha(FIRST), second.mime, second.bytes,
                second.compressed, second.offset, second.crc, second.method));
        refused(zip, members, 1);

        byte[] crc = zip.clone();
        int local = (int) second.offset, central = record(crc, 1);
        // CRC-32 sits at local byte 14 and central byte 16. Flipping its low bit in both keeps the
        // headers and the index agreeing with each other, but wrong for the data.
        little(crc).putInt(local + 14, (int) second.crc ^ 1).putInt(central + 16, (int) second.crc ^ 1);
        refused(crc, members(crc), 1);
    }

    @Test
    public void headersBeyondZip20AndOverlapsAreRefused() throws Exception {
        byte[] descriptor = zip.clone();
        // Sets bits 3 (data descriptor) and 11 (UTF-8 name) in member 1's flags. Extracting member
        // 0 must still be refused.
        little(descriptor).putShort(record(descriptor, 1) + 8, (short) 0x808);
        refused(descriptor, members(zip), 0);

        byte[] extra = zip.clone();
        little(extra).putShort(record(extra, 1) + 30, (short) 4);
        refused(extra, members(zip), 0);

        // The first member, stored, carries a whole valid second member that the directory points into.
        byte[] inner = Arrays.copyOfRange(zip, little(zip).getInt(record(zip, 1) + 42), directory(zip));
        byte[] overlap = Host.zip("a.txt", inner, "b.txt", SECOND);
        // 30 local-header bytes plus the 5-byte name give 35, where a.txt's stored data starts,
        // and with it the copy of b.txt's local header.
        little(overlap).putInt(record(overlap, 1) + 42, 30 + "a.txt".length());
        refused(overlap, members(overlap, inner, SECOND), 0);
    }

    @Test
    public void unsafeMemberPathsAreRefused() {
        // A parent step, an absolute path, a backslash, a drive prefix, a dot-file segment and an
        // empty segment.
        for (String path : new String[] {"../a.txt", "/a.txt", "a\\b.txt", "c:a.txt", "x/.hidden", "a//b.txt"}) {
            try {
                new ZipMembers.Member(path, Host.sha(FIRST), "text/plain", 1, 1, 0, 0, 0);
                fail(path + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
