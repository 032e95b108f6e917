/*
 * Binds a loopback server socket on an ephemeral port, then turns matching asset-bundle archive
 * URLs into one-time /native/ URLs on that port, each backed by a Transfer keyed by a random
 * 48-hex-digit token. A connection is parsed strictly on a pool thread, which claims the Transfer
 * and either streams the archive through NativeDownloads with 200 or 206 headers, or falls back to
 * legacyNative when the catalog is unavailable. The transfers map is shared state guarded by the
 * class monitor: rewrite, claim and retire are synchronized, and serve removes its token under the
 * same lock. A scheduled task sweeps stale entries every 15 seconds, and initialize must run
 * before rewrite can hand out /native/ URLs.
 */
package io.topg;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loopback HTTP server that hands out single-use /native/ capability URLs for asset bundle archives and
 * streams the selected archive to the client that claims the URL.
 */
public final class NativeArchiveProxy {
    private static final int WORKERS = 2;
    private static final int MAX_ACTIVE_TRANSFERS = 16;
    /**
     * Lifetimes checked by shouldRetire: an unclaimed token lasts 120 s, and a claimed one ends
     * after 600 s without a write or 14,400 s after creation, whichever comes first.
     */
    private static final int UNCLAIMED_LIMIT_SECONDS = 120;
    private static final int INACTIVITY_LIMIT_SECONDS = 600;
    private static final int ABSOLUTE_LIMIT_SECONDS = 14_400;
    /**
     * Read timeout for each accepted socket, so a client that stops sending mid-request makes
     * line() throw and gets a 503.
     */
    private static final int SOCKET_TIMEOUT_MS = 5_000;
    /**
     * One byte budget shared by the request line and all header lines, charged byte by byte in
     * line().
     */
    private static final int MAX_REQUEST_TOTAL = 8_192;
    private static final int MAX_HEADER_COUNT = 32;
    private static final SecureRandom random = new SecureRandom();
    /**
     * Gives each Transfer a distinct generation, passed along with its job to every
     * NativeDownloads call.
     */
    private static final AtomicLong serial = new AtomicLong();
    /**
     * Keyed by token; a plain HashMap, so every read and write happens while holding the class
     * monitor.
     */
    private static final Map<String, Transfer> transfers = new HashMap<>();
    /**
     * Two workers, growing to one per connection, admit at most 16 connections at once and serve
     * each as it arrives, so a long stream holds back no later claim. A seventeenth makes
     * AbortPolicy throw, and the accept loop closes that socket unanswered.
     */
    private static final ExecutorService clients = new ThreadPoolExecutor(WORKERS, MAX_ACTIVE_TRANSFERS, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), daemon("topg-native-feeder"),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * One thread running retire every 15 s after a 15 s initial delay.
     */
    private static final ScheduledExecutorService retirement = Executors.newSingleThreadScheduledExecutor(
            daemon("topg-native-retire"));
    /**
     * The only scheme and authority rewrite accepts; server stays null until initialize binds it.
     */
    private static URI origin;
    private static ServerSocket server;

    private NativeArchiveProxy() {
    }

    /**
     * Marks threads as daemons so they do not keep the process alive; every thread made by one
     * factory gets the same name.
     */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static synchronized void initialize(Activity activity) throws Exception {
        // A second call returns here, so the server, accept thread and sweep are created once.
        if (server != null) return;
        NativeDownloads.initialize(activity);
        origin = new URI(RuntimeRoute.origin());
        server = new ServerSocket();
        // Port 0 lets the system pick a free port, read back with getLocalPort when URLs and the
        // Host check are built; backlog is 16.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        daemon("topg-native-accept").newThread(new Runnable() {
            @Override public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        // Set before the socket is handed to a worker, so every read in serve is
                        // bounded.
                        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                        socket.setTcpNoDelay(true);
                        try {
                            clients.execute(new Runnable() {
                                @Override public void run() { serve(socket); }
                            });
                        } catch (RejectedExecutionException capacity) {
                            socket.close();
                        }
                    } catch (IOException closed) {
                        // Only a closed server ends the loop; any other accept error is swallowed
                        // and accepting continues.
                        if (server.isClosed()) break;
                    }
                }
            }
        }).start();
        retirement.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                retire();
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    public static synchronized String rewrite(String endpoint) {
        try {
            URI uri = new URI(endpoint);
            if (!uri.getPath().matches("/Phone/AssetBundle/Android5\\.0/[A-Za-z0-9_./-]+\\.zip"))
                return endpoint;
            // Raw and decoded paths must be equal, which rejects any percent-escape; userinfo,
            // query, fragment and dot segments are also refused and mapped to loopback port 1
            // instead of this server.
            if (server == null || origin == null || !uri.getScheme().equals(origin.getScheme()) ||
                    !uri.getRawAuthority().equals(origin.getRawAuthority()) || uri.getUserInfo() != null ||
                    uri.getQuery() != null || uri.getFragment() != null ||
                    !uri.getRawPath().equals(uri.getPath()) || uri.getPath().contains("/../") ||
                    uri.getPath().contains("/./")) {
                return "http://127.0.0.1:1/topg-download-unavailable";
            }
            // Sweeps first so expired entries do not count against the 16-entry cap.
            retire();
            if (transfers.size() >= MAX_ACTIVE_TRANSFERS) {
                // This path fails serve's request-line pattern, so a client following it gets a
                // 503.
                return "http://127.0.0.1:" + server.getLocalPort() + "/unavailable";
            }
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            // Masking with 255 keeps negative bytes unsigned, so -1 prints as ff; 24 bytes give
            // the 48 lowercase hex digits serve expects.
            for (byte value : bytes) token.append(String.format(Locale.US, "%02x", value & 255));
            transfers.put(token.toString(), new Transfer(uri.getPath()));
            return "http://127.0.0.1:" + server.getLocalPort() + "/native/" + token;
        } catch (Exception failed) {
            // Any parse failure, such as a malformed URI or an opaque one with a null path, ends
            // here.
            return "http://127.0.0.1:1/topg-download-unavailable";
        }
    }

    /**
     * Single use: a second claim of the same token throws, which serve answers with 503. Resetting
     * lastActivity starts the inactivity clock at claim time rather than creation.
     */
    private static synchronized Transfer claim(String token) throws IOException {
        Transfer transfer = transfers.get(token);
        if (transfer == null || transfer.claimed) throw new IOException("unknown native transfer");
        transfer.claimed = true;
        transfer.lastActivity = System.nanoTime();
        return transfer;
    }

    private static synchronized void retire() {
        Iterator<Transfer> entries = transfers.values().iterator();
        while (entries.hasNext()) {
            Transfer transfer = entries.next();
            if (shouldRetire(transfer.claimed, transfer.created, transfer.lastActivity, System.nanoTime())) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // sweeping.
                entries.remove();
                NativeDownloads.cancelSelection(transfer.cancel);
                if (transfer.socket != null) {
                    try {
                        // Closing the socket makes a worker blocked writing to it fail, ending
                        // that stream.
                        transfer.socket.close();
                    } catch (IOException ignored) {
                    }
                }
                if (transfer.job != null) {
                    try {
                        NativeDownloads.release(transfer.job, transfer.generation);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
    }

    static boolean shouldRetire(boolean claimed, long created, long lastActivity, long now) {
        // toSeconds truncates: an unclaimed entry aged 120.9 s counts as 120 and stays, at 121 s
        // it goes. A claimed entry last written 601 s ago goes even if created only 700 s ago.
        long ageSeconds = TimeUnit.NANOSECONDS.toSeconds(now - created);
        return claimed ? ageSeconds > ABSOLUTE_LIMIT_SECONDS ||
                TimeUnit.NANOSECONDS.toSeconds(now - lastActivity) > INACTIVITY_LIMIT_SECONDS :
                ageSeconds > UNCLAIMED_LIMIT_SECONDS;
    }

    /**
     * Each successful write, single byte or array, stamps lastActivity so shouldRetire sees the
     * stream as live; flush only forwards.
     */
    private static OutputStream tracked(Socket socket, final Transfer transfer) throws IOException {
        final OutputStream output = socket.getOutputStream();
        return new OutputStream() {
            @Override public void write(int value) throws IOException {
                output.write(value);
                transfer.lastActivity = System.nanoTime();
            }
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                output.write(bytes, offset, length);
                transfer.lastActivity = System.nanoTime();
            }
            @Override public void flush() throws IOException {
                output.flush();
            }
        };
    }

    /**
     * Reads one CR LF line, returned without the CR LF, charging every byte against remaining[0].
     * End of stream, NUL and bytes above 127 throw, as does a CR not followed by LF. For example
     * "Host: x\r\n" costs 9 bytes.
     */
    private static String line(InputStream input, int[] remaining) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int previous = -1;
        while (remaining[0]-- > 0) {
            int value = input.read();
            if (value < 0 || value > 127 || value == 0) throw new IOException("invalid native HTTP request");
            if (previous == '\r') {
                if (value != '\n') throw new IOException("native HTTP line ending");
                return new String(bytes.toByteArray(), "US-ASCII");
            }
            if (value != '\r') bytes.write(value);
            previous = value;
        }
        throw new IOException("native HTTP header limit");
    }

    private static void serve(Socket socket) {
        Transfer transfer = null;
        String token = null;
        // An array so the anonymous LegacyHeaders can set it; once true, headers are out and the
        // 503 fallback is skipped.
        final boolean[] responseStarted = {false};
        try {
            InputStream input = socket.getInputStream();
            int[] remaining = new int[] {MAX_REQUEST_TOTAL};
            String request = line(input, remaining);
            // Exact form only; a query, extra spaces or uppercase hex fail the match.
            if (!request.matches("GET /native/[a-f0-9]{48} HTTP/1\\.[01]")) {
                throw new IOException("native transfer route");
            }
            // "GET /native/" is 12 characters, so characters 12 to 59 are the token.
            token = request.substring(12, 60);
            Map<String, String> headers = new HashMap<String, String>();
            // A blank line ends the headers; count is checked only for non-empty lines, so 32
            // headers pass and a 33rd throws. Lowercasing names makes duplicates case-insensitive,
            // caught when put returns a previous value.
            for (int count = 0; ; ++count) {
                String value = line(input, remaining);
                if (value.isEmpty()) break;
                int colon = value.indexOf(':');
                if (count >= MAX_HEADER_COUNT || colon < 1) throw new IOException("native header limit");
                String name = value.substring(0, colon).toLowerCase(Locale.US);
                String header = value.substring(colon + 1).trim();
                if (!name.matches("[a-z0-9-]+") || headers.put(name, header) != null) {
                    throw new IOException("duplicate native header");
                }
            }
            if (!("127.0.0.1:" + server.getLocalPort()).equals(headers.get("host")) ||
                    headers.containsKey("origin") || headers.containsKey("authorization") ||
                    headers.containsKey("cookie") || headers.containsKey("content-length") ||
                    headers.containsKey("transfer-encoding")) {
                throw new IOException("native HTTP boundary");
            }
            String rangeHeader = headers.get("range");
            // Only open-ended "bytes=N-" with up to 11 digits and no leading zeros, which always
            // fits a long; "bytes=1024-" yields substring(6, 10), i.e. 1024.
            if (rangeHeader != null && !rangeHeader.matches("bytes=(0|[1-9][0-9]{0,10})-")) {
                throw new IOException("native resume header");
            }
            long start = rangeHeader == null ? 0 : Long.parseLong(rangeHeader.substring(6, rangeHeader.length() - 1));
            // From here the token is spent: the finally block removes it whatever the outcome, as
            // it does for any request that got past the token parse.
            transfer = claim(token);
            // Stored so retire can close the socket of a stream that exceeds its limits.
            transfer.socket = socket;
            try {
                transfer.job = NativeDownloads.startSelected(transfer.path, transfer.generation, transfer.cancel);
            } catch (RangeDownloader.CatalogUnavailable unavailable) {
                final OutputStream output = tracked(socket, transfer);
                final boolean resumed = rangeHeader != null;
                NativeDownloads.legacyNative(transfer.path, start, transfer.cancel, new RangeDownloader.LegacyHeaders() {
                    @Override public void begin(long total, long range) throws IOException {
                        // Body length is total minus range: total 1000 and range 400 give
                        // Content-Length 600 and Content-Range bytes 400-999/1000.
                        String header = "HTTP/1.1 " + (resumed ? "206 Partial Content" : "200 OK") +
                                "\r\nContent-Type: application/zip\r\nContent-Length: " + (total - range) +
                                "\r\nContent-Encoding: identity\r\nX-TOPG-Transport: legacy-catalog-absent\r\n" +
                                (resumed ? "Content-Range: bytes " + range + "-" + (total - 1) + "/" +
                                        total + "\r\n" : "") + "Connection: close\r\n\r\n";
                        output.write(header.getBytes("US-ASCII"));
                        output.flush();
                        responseStarted[0] = true;
                    }
                }, output);
                output.flush();
                return;
            }
            long length = NativeDownloads.archiveBytes(transfer.job, transfer.generation);
            // With length 1000, "bytes=999-" sends one byte and "bytes=1000-" is refused with 503.
            if (start >= length) throw new IOException("native resume out of bounds");
            String response = "HTTP/1.1 " + (rangeHeader == null ? "200 OK" : "206 Partial Content") +
                    "\r\nContent-Type: application/zip\r\nContent-Length: " + (length - start) +
                    "\r\nAccept-Ranges: bytes\r\nContent-Encoding: identity\r\nETag: \"" +
                    NativeDownloads.archiveHash(transfer.job, transfer.generation) + "\"\r\n" +
                    (rangeHeader == null ? "" : "Content-Range: bytes " + start + "-" + (length - 1) + "/" +
                            length + "\r\n") + "Connection: close\r\n\r\n";
            OutputStream output = tracked(socket, transfer);
            output.write(response.getBytes("US-ASCII"));
            output.flush();
            // Set only after the headers are flushed, so an error while streaming the body just
            // closes the socket.
            responseStarted[0] = true;
            NativeDownloads.stream(transfer.job, transfer.generation, start, output);
            output.flush();
        } catch (Exception failed) {
            // Only the exception class name is logged.
            Log.w("TOPGDownloads", "native archive unavailable: " + failed.getClass().getSimpleName());
            if (!responseStarted[0]) {
                try {
                    socket.getOutputStream().write(("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n" +
                            "Connection: close\r\n\r\n").getBytes("US-ASCII"));
                } catch (IOException ignored) {
                }
            }
        } finally {
            try {
                // The socket is closed before the token is removed and the job released, so the
                // client sees the end of the response first.
                socket.close();
            } catch (IOException ignored) {
            }
            // Taken because the map is shared with rewrite, claim and retire.
            synchronized (NativeArchiveProxy.class) {
                if (token != null) transfers.remove(token);
            }
            // Cancelled before release, matching retire's order.
            if (transfer != null) NativeDownloads.cancelSelection(transfer.cancel);
            if (transfer != null && transfer.job != null) {
                try {
                    NativeDownloads.release(transfer.job, transfer.generation);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * State for one token; socket, job and lastActivity are volatile because the serving thread
     * writes them and the sweep thread reads them, while claimed is touched only under the class
     * monitor.
     */
    private static final class Transfer {
        final RangeDownloader.Cancel cancel = new RangeDownloader.Cancel();
        final String path;
        final long generation = serial.incrementAndGet();
        final long created = System.nanoTime();
        volatile Socket socket;
        volatile String job;
        /**
         * Starts equal to created, so an unclaimed entry's inactivity is measured from creation.
         */
        volatile long lastActivity = created;
        boolean claimed;

        Transfer(String path) { this.path = path; }
    }
}
