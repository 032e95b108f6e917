/*
 * Runs RangeDownloader against a throwaway HttpServer on a free loopback port, each test's handler
 * misbehaving in one way. The handlers ignore ranges, stream slowly, answer 412 to conditional
 * requests, or hold later chunks. The artifact describes 100 000 seeded bytes split into 16
 * 384-byte chunks with per-chunk and whole hashes. Each test gets a fresh cache folder, removed
 * with the server afterward. No Robolectric runner is used, so this runs on the plain JVM.
 */
package io.topg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine's rules against small origins that misbehave in one way each. */
public class RangeDownloaderTest {
    private static final byte[] DATA = Host.random(100_000, 3);
    private final RangeDownloader.Artifact artifact = artifact();
    private HttpServer origin;
    private File cache;

    /**
     * 100000 bytes in 16384-byte chunks gives 6 full chunks and a last one of 1696 bytes, so 7
     * chunk hashes.
     */
    private static RangeDownloader.Artifact artifact() {
        List<String> chunks = new ArrayList<>();
        for (int at = 0; at < DATA.length; at += 16384)
            chunks.add(Host.sha(Arrays.copyOfRange(DATA, at, Math.min(DATA.length, at + 16384))));
        return new RangeDownloader.Artifact("/a.zip", Host.sha(DATA), DATA.length, 16384, chunks);
    }

    @Before
    public void folder() throws Exception {
        cache = Files.createTempDirectory("topg-engine").toFile();
    }

    @After
    public void clean() {
        if (origin != null) origin.stop(0);
        Host.delete(cache);
    }

    private RangeDownloader engine(HttpHandler handler) throws Exception {
        // Port 0 picks a free port, and a cached pool lets a stalled handler leave later requests
        // free to run.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        origin.createContext("/", handler);
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.start();
        return new RangeDownloader(new URI("http://127.0.0.1:" + origin.getAddress().getPort()), cache);
    }

    /** Answers bytes from..to of DATA: 206 with its Content-Range, or 200 for the whole. */
    private static void send(HttpExchange exchange, int code, long from, long to, String etag) throws IOException {
        exchange.getResponseHeaders().set("ETag", etag);
        if (code == 206) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
        // The body length is to - from + 1, so a 206 for bytes 0-16383 sends 16384 bytes.
        exchange.sendResponseHeaders(code, to - from + 1);
        exchange.getResponseBody().write(DATA, (int) from, (int) (to - from + 1));
        exchange.close();
    }

    private static long[] range(HttpExchange exchange) {
        // Drops the 6-character "bytes=" prefix and expects the closed form from-to.
        String[] bounds = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
        return new long[] {Long.parseLong(bounds[0]), Long.parseLong(bounds[1])};
    }

    @Test
    public void originIgnoringRangesIsReadAsOneStream() throws Exception {
        // Every request gets 200 with the whole body, whatever range was asked for, so the engine
        // must accept one full stream.
        RangeDownloader engine = engine(exchange -> send(exchange, 200, 0, DATA.length - 1, "\"whole\""));
        File blob = engine.download(artifact, null, new RangeDownloader.Cancel());
        assertArrayEquals(DATA, Files.readAllBytes(blob.toPath()));
    }

    /** A whole-archive stream, read as the fallback and passed through as legacy, may outlast one request's 45 s. */
    @Test
    public void slowWholeStreamsOutlastOneRequestBound() throws Exception {
        RangeDownloader engine = engine(exchange -> {
            exchange.getResponseHeaders().set("ETag", "\"whole\"");
            exchange.sendResponseHeaders(200, DATA.length);
            try {
                // 20 slices of 5000 bytes, each after a 2.4 s pause, take about 48 s, past the 45
                // s bound the javadoc names.
                for (int at = 0; at < DATA.length; at += 5_000) {
                    Thread.sleep(2_400);
                    exchange.getResponseBody().write(DATA, at, 5_000);
                    exchange.getResponseBody().flush();
                }
            } catch (InterruptedException stopped) {
            }
            exchange.close();
        });
        ByteArrayOutputStream passed = new ByteArrayOutputStream();
        // legacyNative runs on its own thread while download runs here, so both slow streams are
        // in flight together. Its IOException is swallowed, but passed must still equal DATA, so a
        // cut stream fails the test.
        Thread legacy = new Thread(() -> {
            try {
                engine.legacyNative("/Phone/AssetBundle/Android5.0/a/lua.zip", 0, new RangeDownloader.Cancel(),
                        (total, offset) -> { }, passed);
            } catch (IOException cut) {
            }
        });
        legacy.start();
        File blob = engine.download(artifact, null, new RangeDownloader.Cancel());
        assertArrayEquals(DATA, Files.readAllBytes(blob.toPath()));
        legacy.join();
        assertArrayEquals(DATA, passed.toByteArray());
    }

    @Test
    public void representationChangedAfterBindingFailsTheDownload() throws Exception {
        RangeDownloader engine = engine(exchange -> {
            // Range requests without If-Match get 206 with ETag v1, and any request with If-Match
            // gets 412. The download must then fail with exactly the message "content
            // representation changed".
            if (exchange.getRequestHeaders().getFirst("If-Match") != null) {
                exchange.sendResponseHeaders(412, -1);
                exchange.close();
            } else {
                long[] range = range(exchange);
                send(exchange, 206, range[0], range[1], "\"v1\"");
            }
        });
        try {
            engine.download(artifact, null, new RangeDownloader.Cancel());
            fail("a changed representation was assembled");
        } catch (IOException expected) {
            assertEquals("content representation changed", expected.getMessage());
        }
    }

    @Test
    public void restartAfterCancelFetchesOnlyTheMissingChunks() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // Requests starting past offset 0 block on held, so before the cancel only chunk 0 can
        // arrive.
        RangeDownloader engine = engine(exchange -> {
            long[] range = range(exchange);
            try {
                if (range[0] > 0) held.await();
            } catch (InterruptedException ignored) {
            }
            send(exchange, 206, range[0], range[1], "\"same\"");
        });
        RangeDownloader.Cancel first = new RangeDownloader.Cancel();
        CountDownLatch chunkKept = new CountDownLatch(1);
        Thread download = new Thread(() -> {
            try {
                engine.download(artifact, (verified, total, wire) -> {
                    if (verified >= 16384) chunkKept.countDown();
                }, first);
            } catch (IOException cancelled) {
            }
        });
        download.start();
        chunkKept.await();
        first.cancel();
        download.join();
        // held is released only after the cancelled download has ended, so the blocked handlers
        // finish their sends without feeding it.
        held.countDown();
        long[] wire = new long[1];
        File blob = engine.download(artifact, (verified, total, bytes) -> wire[0] = bytes, new RangeDownloader.Cancel());
        assertArrayEquals(DATA, Files.readAllBytes(blob.toPath()));
        // The third progress value counts bytes fetched; 100000 - 16384 = 83616 shows chunk 0 was
        // reused from the cache and not fetched again.
        assertEquals(DATA.length - 16384, wire[0]);
    }
}
