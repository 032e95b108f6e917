/*
 * Talks raw HTTP to the loopback proxy that NativeArchiveProxy.rewrite points at. It checks a full
 * 200 whose ETag is the archive's SHA-256, a 206 resume, that stalled clients do not block others,
 * and pass-through when the origin has no catalog. It also checks refusals and which URLs rewrite
 * leaves untouched. Each token is good for one request, so every request takes a fresh rewrite.
 */
package io.topg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    @Before
    public void host() throws Exception {
        Host.activity();
    }

    @Test
    public void rewrittenUrlStreamsTheSelectedArchiveAndResumes() throws Exception {
        String url = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:[0-9]+/native/[a-f0-9]{48}"));
        String[] whole = Host.raw(url, Host.host(url));
        assertTrue(whole[0], whole[0].startsWith("HTTP/1.1 200 OK"));
        assertTrue(whole[0], whole[0].contains("ETag: \"" + Host.sha(Host.ARCHIVE) + "\""));
        assertArrayEquals(Host.ARCHIVE, whole[1].getBytes(ISO_8859_1));

        String again = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        // A second rewrite is needed because the first token was spent. Asking for bytes from
        // 100000 of 150000 gives last byte 149999 and a 50 000-byte body.
        String[] tail = Host.raw(again, Host.host(again) + "Range: bytes=100000-\r\n");
        assertTrue(tail[0], tail[0].startsWith("HTTP/1.1 206 Partial Content"));
        assertTrue(tail[0], tail[0].contains("Content-Range: bytes 100000-149999/150000"));
        assertArrayEquals(Arrays.copyOfRange(Host.ARCHIVE, 100_000, 150_000), tail[1].getBytes(ISO_8859_1));
    }

    /** Two clients still being served hold back no third: it is answered before their 5 s read timeout. */
    @Test
    public void slowClientsHoldBackNoLaterTransfer() throws Exception {
        String url = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        int port = new URI(url).getPort();
        // Both sockets send only part of a request line and never finish it. A proxy serving one
        // client at a time would stall, so the third request must be answered in under 4 s.
        try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            first.getOutputStream().write("GET /native/".getBytes(ISO_8859_1));
            second.getOutputStream().write("GET /native/".getBytes(ISO_8859_1));
            long began = System.nanoTime();
            String[] answer = Host.raw(url, Host.host(url));
            assertTrue(answer[0], answer[0].startsWith("HTTP/1.1 200 OK"));
            assertTrue(System.nanoTime() - began < 4_000_000_000L);
        }
    }

    @Test
    public void originWithoutCatalogPassesTheArchiveThrough() throws Exception {
        // The server is shared by every test, so the catalog flag is put back in finally. The
        // X-TOPG-Transport header marks the archive as passed straight through.
        Host.server.catalog = false;
        try {
            String url = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
            String[] answer = Host.raw(url, Host.host(url));
            assertTrue(answer[0], answer[0].startsWith("HTTP/1.1 200 OK"));
            assertTrue(answer[0], answer[0].contains("X-TOPG-Transport: legacy-catalog-absent"));
            assertArrayEquals(Host.ARCHIVE, answer[1].getBytes(ISO_8859_1));
        } finally {
            Host.server.catalog = true;
        }
    }

    @Test
    public void proxyRefusesReusedTokensForeignHostsAndClosedRanges() throws Exception {
        String url = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        assertTrue(Host.raw(url, Host.host(url))[0].startsWith("HTTP/1.1 200 OK"));
        // Reusing the spent URL gives 503. A fresh token with a foreign Host header, or with the
        // closed range 0-9, is also refused, while the open form bytes=N- is served above.
        assertTrue(Host.raw(url, Host.host(url))[0].startsWith("HTTP/1.1 503"));
        String foreign = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        assertTrue(Host.raw(foreign, "Host: localhost\r\n")[0].startsWith("HTTP/1.1 503"));
        String closed = NativeArchiveProxy.rewrite(Host.ORIGIN + Host.LUA);
        assertTrue(Host.raw(closed, Host.host(closed) + "Range: bytes=0-9\r\n")[0].startsWith("HTTP/1.1 503"));
    }

    @Test
    public void rewriteLeavesOtherPathsAndSendsForeignOriginsNowhere() {
        String page = Host.ORIGIN + "/web-games/install.html";
        assertEquals(page, NativeArchiveProxy.rewrite(page));
        assertEquals("http://127.0.0.1:1/topg-download-unavailable",
                NativeArchiveProxy.rewrite("http://127.0.0.2:18084" + Host.LUA));
    }
}
