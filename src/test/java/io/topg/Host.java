/*
 * Shared fixture for the Robolectric tests. The first activity() call builds one content folder
 * and GameServer and keeps them for the whole run. The folder holds the 150 000-byte LUA archive,
 * a 40 000-byte SPARE archive and a two-member game.zip under web-games/cards/<PIN>/. The class
 * also has helpers for SHA-256, building ZIPs, polling job status, plain GETs and raw requests to
 * the loopback proxy. The folder is removed by a shutdown hook because every test reuses the same
 * server.
 */
package io.topg;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import io.topg.stubs.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays Unity's start-up for the tests: one game server stand-in over a temporary content folder for
 * the whole run (Robolectric keeps library statics), and an activity launched in local mode.
 */
final class Host {
    /**
     * The loopback origin RouteTest expects in local mode.
     */
    static final String ORIGIN = "http://127.0.0.1:18084";
    static final String LUA = "/Phone/AssetBundle/Android5.0/scene/lua.zip";
    /** Fetched only by the test whose download must fail, so no verified copy of it is ever cached. */
    static final String SPARE = "/Phone/AssetBundle/Android5.0/spare/lua.zip";
    static final String GAME = "cards";
    /**
     * Fixed seeds make the archives identical on every run, so their hashes and ETags are stable.
     */
    static final byte[] ARCHIVE = random(150_000, 1);
    static final byte[] MANIFEST = "{\"game\":\"cards\"}".getBytes(StandardCharsets.UTF_8);
    static final byte[] SCRIPT = ("print('deal')\n".repeat(500)).getBytes(StandardCharsets.UTF_8);
    /**
     * The pin is the hex SHA-256 of the manifest member, so it also names the folder that holds
     * game.zip.
     */
    static final String PIN = sha(MANIFEST);
    static GameServer server;

    /**
     * synchronized so two callers cannot both see server as null and start two servers. Each call
     * still builds a new activity and passes it to NativeArchiveProxy.initialize.
     */
    static synchronized Activity activity() throws Exception {
        Intent intent = new Intent().putExtra(RuntimeRoute.LOCAL_EXTRA, true);
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
        if (server == null) {
            File content = Files.createTempDirectory("topg-content").toFile();
            write(new File(content, LUA), ARCHIVE);
            write(new File(content, SPARE), random(40_000, 2));
            write(new File(content, "web-games/" + GAME + "/" + PIN + "/game.zip"),
                    zip("manifest.json", MANIFEST, "main.js", SCRIPT));
            server = new GameServer(content, true);
            // The folder outlives each test because the server keeps serving it, so it is deleted
            // only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(content)));
        }
        NativeArchiveProxy.initialize(activity);
        return activity;
    }

    /** A ZIP that ZipMembers accepts: the first member stored, the others deflated, sizes set up front. */
    static byte[] zip(Object... pairs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < pairs.length; i += 2) {
                byte[] data = (byte[]) pairs[i + 1];
                ZipEntry entry = new ZipEntry((String) pairs[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                entry.setSize(data.length);
                if (i == 0) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setCompressedSize(data.length);
                } else {
                    // A raw (nowrap) deflater at the default level matches ZipOutputStream's own
                    // default, so the compressed size found here agrees with what closeEntry
                    // checks. The single deflate call writes into a buffer 64 bytes larger than
                    // the input.
                    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                    deflater.setInput(data);
                    deflater.finish();
                    byte[] buffer = new byte[data.length + 64];
                    entry.setMethod(ZipEntry.DEFLATED);
                    entry.setCompressedSize(deflater.deflate(buffer));
                    deflater.end();
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    static String sha(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            // Masking with 255 stops negative bytes from sign-extending, so -1 prints as ff; the
            // result is 64 lowercase hex characters.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
                out.append(String.format(Locale.US, "%02x", value & 255));
            return out.toString();
        } catch (Exception impossible) {
            // Java platforms are required to supply SHA-256, so this catch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    /** Polls a status call until it reports the state, as the host's update loop does. */
    static JSONObject await(Callable<String> status, String state) throws Exception {
        // Polls every 20 ms for up to 30 s. On timeout it returns the last status whatever its
        // state, so a caller's assertion shows the state the job was stuck in.
        for (long end = System.nanoTime() + 30_000_000_000L; ; Thread.sleep(20)) {
            JSONObject value = new JSONObject(status.call());
            if (state.equals(value.optString("state")) || System.nanoTime() > end) return value;
        }
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** One raw request to the loopback proxy; the answer's head and body as the client sees them. */
    static String[] raw(String url, String headers) throws Exception {
        URI uri = new URI(url);
        try (Socket socket = new Socket("127.0.0.1", uri.getPort())) {
            OutputStream out = socket.getOutputStream();
            // Only the path goes on the request line; each caller header must end in CRLF, and the
            // extra CRLF ends the head. There is no Connection: close, so readAllBytes waits until
            // the proxy closes the socket.
            out.write(("GET " + uri.getPath() + " HTTP/1.1\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // ISO-8859-1 maps each byte to one char, so callers get the exact body bytes back with
            // getBytes(ISO_8859_1).
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            int split = answer.indexOf("\r\n\r\n");
            // With no blank line the whole answer is treated as head and the body is empty.
            return split < 0 ? new String[] {answer, ""}
                    : new String[] {answer.substring(0, split), answer.substring(split + 4)};
        }
    }

    static String host(String url) throws Exception {
        // A Host header naming the proxy's own port; ProxyTest sends Host: localhost instead to
        // get a refusal.
        return "Host: 127.0.0.1:" + new URI(url).getPort() + "\r\n";
    }

    static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    static void delete(File root) {
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // Reverse order puts children before their parents, so directories are empty when
            // deleted; failures are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (Exception ignored) {
        }
    }
}
