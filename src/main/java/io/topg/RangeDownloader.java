/*
 * Downloads content-addressed archives from one fixed origin into a disk cache under root, and
 * also fetches small metadata files and streams compatibility archives. An archive is split into
 * fixed-size chunks that are fetched as parallel HTTP byte ranges on a small shared pool. Each
 * chunk is checked by SHA-256 and stored as a file under parts/<sha>/<layout>, so a later call can
 * resume from it. The chunks are then joined, the whole is checked, and the result is renamed into
 * blobs/. A per-hash lock makes downloads of the same archive run one at a time, and a fair
 * semaphore caps how many network tasks all callers can have queued. Every request goes through a
 * wrapper that enforces wall-clock and idle deadlines by closing its sockets. Cancel tokens let
 * callers, and tasks in the same group, abort live connections.
 */
package io.topg;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Authenticated TLS/direct HTTP engine with disk-backed resumable ranges. */
public final class RangeDownloader implements Closeable {
    /**
     * Largest archive or compatibility stream accepted: 2^31 bytes, which is 2 GiB.
     */
    private static final long MAX_BYTES = 2_147_483_648L;
    /**
     * Counts how many times one chunk's retry loop may leave an attempt uncounted because the
     * failed request still appended at least MIN_CONTINUATION_BYTES to the partial file.
     */
    private static final int MAX_CONTINUATIONS = 64;
    /**
     * Also the smallest chunk size an Artifact may declare, so a single uncounted continuation
     * always needs at least one chunk's worth of that minimum.
     */
    private static final int MIN_CONTINUATION_BYTES = 16 * 1024;
    /**
     * Free space that space() always keeps on top of every reservation, 16 MiB.
     */
    private static final long SPACE_MARGIN = 16L * 1024L * 1024L;
    /**
     * Size of the network pool, and also the most range tasks one download keeps submitted at
     * once.
     */
    public static final int WORKERS = 4;
    /**
     * A single daemon scheduler thread, shared by all instances, that fires TimedConnection
     * deadlines.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "topg-content-deadline"); t.setDaemon(true); return t; }
    });
    static { DEADLINES.setRemoveOnCancelPolicy(true); }

    private final URI origin;
    /**
     * Idle timeout and total wall bound used for metadata requests, and the idle timeout for the
     * whole-archive streams.
     */
    private final long metadataIdleMillis, metadataTotalMillis;
    private final File root;
    /**
     * Pool that runs every network task; close() shuts it down, after which submits are rejected
     * and reported as "download engine closed".
     */
    private final ExecutorService network;
    /**
     * Fair semaphore of 16 permits, taken before each submit and released in the task's finally or
     * when the submit is rejected, so at most 16 tasks are queued or running across all callers.
     */
    private final Semaphore queued = new Semaphore(16, true);
    /**
     * One Lock per archive hash with a user count; the entry is dropped when its last user
     * releases it, and discard and trimCache skip any hash still present here.
     */
    private final Map<String, Lock> locks = new HashMap<String, Lock>();
    /**
     * Logical last-access time per blob hash, used for LRU order; blobs with no entry fall back to
     * their file modification time.
     */
    private final Map<String, Long> cacheAccess = new HashMap<String, Long>();
    /**
     * Clock behind cacheAccess; touched() keeps it strictly increasing even within one
     * millisecond.
     */
    private long cacheClock = System.currentTimeMillis();
    /**
     * Cancel tokens of downloads in progress, so close() can abort them.
     */
    private final Set<Cancel> running = new HashSet<Cancel>();
    /**
     * Bytes promised to downloads that are running, subtracted from usable disk space in space().
     */
    private long reservedSpace;
    private boolean closed;
    /**
     * Count of range requests in flight across all downloads, and the highest value that count has
     * reached.
     */
    private final AtomicLong activeRanges = new AtomicLong(), peakRanges = new AtomicLong();
    public long peakRanges() { return peakRanges.get(); }
    /**
     * Raises value to candidate only if candidate is larger, retrying the compare-and-set when
     * another thread changes it in between; for example, current 3 and candidate 5 gives 5, while
     * candidate 2 leaves 3.
     */
    private static void maximum(AtomicLong value, long candidate) {
        long current;
        do { current = value.get(); if (candidate <= current) return; }
        while (!value.compareAndSet(current, candidate));
    }
    /**
     * One TLS socket factory per thread; each new connection made on a thread takes over that
     * thread's factory as its owner through begin().
     */
    private final ThreadLocal<TrackedTLS> tls = new ThreadLocal<TrackedTLS>() {
        protected TrackedTLS initialValue() { return new TrackedTLS(); }
    };

    /**
     * complete is the number of verified bytes, total the archive size, and wire the bytes
     * received from the network so far.
     */
    public interface Progress { void update(long complete, long total, long wire); }
    /**
     * Cancellation token; once cancelled it stays cancelled, and its registered connections are
     * disconnected.
     */
    public static final class Cancel {
        private volatile boolean cancelled;
        /**
         * Live connections to disconnect on cancel; guarded by the token's own monitor.
         */
        private final Set<HttpURLConnection> connections = new HashSet<HttpURLConnection>();
        /** Abort live I/O and prevent any later publish or claim after an external terminal event wins. */
        public void cancel() {
            // The flag is set and the set is copied under the monitor, and the disconnects run
            // after the monitor is left; since register() checks the flag under the same monitor,
            // no connection can join after this point.
            List<HttpURLConnection> snapshot;
            synchronized (this) { cancelled = true; snapshot = new ArrayList<HttpURLConnection>(connections); connections.clear(); }
            for (HttpURLConnection connection : snapshot) connection.disconnect();
        }
        /**
         * Sets only the flag; live connections keep running until their next check().
         */
        public synchronized void markCancelled() { cancelled = true; }
        /**
         * Checks first, so a cancelled token refuses the new connection and connect() undoes its
         * setup.
         */
        synchronized void register(HttpURLConnection connection) throws IOException { check(); connections.add(connection); }
        synchronized void remove(HttpURLConnection connection) { connections.remove(connection); }
        /**
         * Also treats an interrupt of the current thread as cancellation, without clearing the
         * interrupt.
         */
        void check() throws IOException { if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("download cancelled"); }
        public boolean isCancelled() { return cancelled; }
    }
    /**
     * Identity of one archive: its path, whole SHA-256, size, and the SHA-256 of each fixed-size
     * chunk.
     */
    public static final class Artifact {
        public final String path, sha256; public final long bytes; public final int chunkBytes; public final String layoutSha256;
        public final List<String> chunks;
        /**
         * Per-artifact counters of range requests in flight, their peak, and the total number of
         * range requests made.
         */
        final AtomicLong activeRanges = new AtomicLong(), peakRanges = new AtomicLong(), rangeRequests = new AtomicLong();
        public Artifact(String path, String sha256, long bytes, int chunkBytes, List<String> chunks) {
            // Path must be a rooted plain path of letters, digits, _ . / - with no dot segments.
            // Size must be in (0, 2 GiB], chunk size in [16 KiB, 1 MiB], and the chunk count must
            // equal the ceiling of bytes/chunkBytes and be at most 8192. For example, 100000 bytes
            // in 16384-byte chunks needs (100000+16383)/16384 = 7 hashes.
            if (path == null || !path.startsWith("/") || path.startsWith("//") || path.indexOf('%') >= 0 ||
                    path.indexOf('\\') >= 0 || path.indexOf('?') >= 0 || path.indexOf('#') >= 0 || path.indexOf(':') >= 0 ||
                    !path.matches("/[A-Za-z0-9_./-]+") || path.contains("/../") || path.contains("/./") ||
                    path.endsWith("/..") || path.endsWith("/.") || !hashValid(sha256) || bytes <= 0L || bytes > MAX_BYTES ||
                    chunkBytes < MIN_CONTINUATION_BYTES || chunkBytes > 1024 * 1024 || chunks == null ||
                    chunks.size() != (bytes + chunkBytes - 1L) / chunkBytes || chunks.size() > 8192)
                throw new IllegalArgumentException("invalid content identity");
            // Every chunk hash must be 64 lowercase hex digits.
            for (String part : chunks) if (!hashValid(part)) throw new IllegalArgumentException("invalid chunk hash");
            this.path = path; this.sha256 = sha256; this.bytes = bytes; this.chunkBytes = chunkBytes;
            // Copied into an unmodifiable list so later changes to the caller's list do not alter
            // this identity.
            this.chunks = Collections.unmodifiableList(new ArrayList<String>(chunks));
            // Layout text is the size, the chunk size and each chunk hash, one per line. Its hash
            // names the parts subdirectory, so a different chunking of the same archive never
            // reuses another layout's chunk files.
            StringBuilder layout = new StringBuilder(); layout.append(bytes).append('\n').append(chunkBytes).append('\n');
            for (String part : chunks) layout.append(part).append('\n');
            this.layoutSha256 = hex(digest().digest(layout.toString().getBytes(StandardCharsets.US_ASCII)));
        }
    }

    /** @param origin trusted HTTPS origin, or http only for literal loopback @param root content cache root. */
    public RangeDownloader(URI origin, File root) throws IOException { this(origin, root, 30_000L, 90_000L); }
    /** @param metadataIdleMillis catalog/receipt idle timeout in (0,90000] @param metadataTotalMillis wall bound. */
    RangeDownloader(URI origin, File root, long metadataIdleMillis, long metadataTotalMillis) throws IOException {
        // Idle must be at least 1 ms, total at least idle, and total at most 90 s; the public
        // constructor uses 30 s and 90 s.
        if (metadataIdleMillis < 1L || metadataTotalMillis < metadataIdleMillis || metadataTotalMillis > 90_000L)
            throw new IllegalArgumentException("metadata deadline bounds");
        if (origin == null || origin.getHost() == null || origin.getUserInfo() != null || origin.getQuery() != null ||
                origin.getFragment() != null || (!origin.getPath().isEmpty() && !origin.getPath().equals("/")) ||
                (!origin.getScheme().equals("https") && (!origin.getScheme().equals("http") || (
                !origin.getHost().equals("127.0.0.1") && !origin.getHost().equals("[::1]") &&
                !origin.getHost().equals("::1")))))
            throw new IllegalArgumentException("trusted HTTPS or literal loopback content origin required");
        this.origin = origin; this.metadataIdleMillis = metadataIdleMillis; this.metadataTotalMillis = metadataTotalMillis;
        // Root is made canonical so child() can compare parents exactly; root, blobs and parts are
        // created if they are absent.
        this.root = root.getCanonicalFile(); directory(this.root); directory(new File(this.root, "blobs"));
        directory(new File(this.root, "parts"));
        // Pool of WORKERS daemon threads named topg-content-1, -2 and so on; the counter is
        // guarded by the synchronized factory method.
        network = Executors.newFixedThreadPool(WORKERS, new ThreadFactory() {
            int n; public synchronized Thread newThread(Runnable r) { Thread t = new Thread(r, "topg-content-" + (++n)); t.setDaemon(true); return t; }
        });
    }

    /**
     * Refuses new work after close(). Creates or reuses the hash's Lock, counts this caller as a
     * user, and records its token so close() can cancel it.
     */
    private synchronized Lock acquire(String hash, Cancel cancel) throws IOException {
        if (closed) throw new IOException("download engine closed");
        Lock lock = locks.get(hash); if (lock == null) { lock = new Lock(); locks.put(hash, lock); }
        lock.users++; running.add(cancel); return lock;
    }
    /**
     * Drops the lock entry when the last user leaves, so the map only holds hashes in use.
     */
    private synchronized void release(String hash, Lock lock, Cancel cancel) {
        if (--lock.users == 0) locks.remove(hash); running.remove(cancel);
    }
    /**
     * Reserves bytes only if usable space minus existing reservations still leaves the 16 MiB
     * margin. For example, 1024 MiB usable with 900 MiB reserved refuses 200 MiB, because 124 < 16
     * + 200.
     */
    private synchronized void space(long bytes) throws IOException {
        if (root.getUsableSpace() - reservedSpace < SPACE_MARGIN + bytes)
            throw new IOException("insufficient download storage");
        reservedSpace += bytes;
    }
    /**
     * Must be paired with each successful space() call, which lockedDownload does in its finally.
     */
    private synchronized void spaceRelease(long bytes) { reservedSpace -= bytes; }

    /** Finish a verified complete scratch or download a new immutable blob. */
    public File download(Artifact artifact, Progress progress, Cancel cancel) throws IOException {
        // Lock entry and monitor are separate: acquire() runs under the engine monitor, while the
        // per-hash monitor below is held for the whole transfer.
        if (artifact == null || cancel == null) throw new IllegalArgumentException("missing download contract");
        Lock lock = acquire(artifact.sha256, cancel);
        // A second caller for the same hash waits here; once the first has published,
        // lockedDownload finds the blob valid and returns it without network use.
        try { synchronized (lock) { return lockedDownload(artifact, progress, cancel); } }
        finally { release(artifact.sha256, lock, cancel); }
    }
    /**
     * Its user count is changed only under the engine monitor in acquire and release.
     */
    private static final class Lock { int users; }

    /** Fetch one immutable catalog or receipt with optional client preconditions. */
    public byte[] metadata(final String path, final String expectedSha256, final Cancel cancel) throws IOException {
        // Only the catalog or a receipt named by 64 hex digits may be fetched; any other path, a
        // malformed expected hash or a missing token fails as an IOException.
        if (path == null || !(path.equals("/downloads/v1/catalog.json") ||
                path.matches("/downloads/v1/[a-f0-9]{64}\\.json")) ||
                (expectedSha256 != null && !hashValid(expectedSha256)) || cancel == null)
            throw new IOException("unselected metadata path");
        // One deadline covers the queue wait, all attempts and their back-off sleeps.
        cancel.check(); final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(metadataTotalMillis);
        // Polls for a queue permit every 100 ms so that cancellation and the deadline are both
        // noticed while waiting.
        try { while (!queued.tryAcquire(100, TimeUnit.MILLISECONDS)) { cancel.check(); metadataRemaining(deadline); } }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        final Future<byte[]> future;
        try {
            // Up to three attempts; the permit taken above is released in the outer finally on
            // every exit from the task.
            future = network.submit(new Callable<byte[]>() {
                public byte[] call() throws Exception { try {
                    IOException last = null;
                    for (int attempt = 0; attempt < 3; attempt++) {
                        // A fresh per-attempt token lets the finally block end just this attempt's
                        // connection without cancelling the caller's token.
                        cancel.check(); Cancel attemptCancel = new Cancel();
                        // Passing the remaining time as the total limit gives the connection an
                        // idle timer plus a wall bound that never outlasts the whole operation.
                        HttpURLConnection connection = connect(path, cancel, attemptCancel, metadataRemaining(deadline));
                        try {
                            // The expected hash is sent quoted as an If-Match precondition.
                            if (expectedSha256 != null) connection.setRequestProperty("If-Match", "\"" + expectedSha256 + "\"");
                            // A missing catalog is reported as CatalogUnavailable at once, with no
                            // retry, and is rethrown unwrapped to the caller.
                            if (path.equals("/downloads/v1/catalog.json") && connection.getResponseCode() == 404)
                                throw new CatalogUnavailable();
                            // Content-Length is parsed strictly; -1 for a missing or malformed
                            // header fails the size check below.
                            long bytes = contentLength(connection);
                            // Requires 200, a length from 1 byte to 1 MiB, and an unencoded body
                            // whose declared length matches.
                            if (connection.getResponseCode() != 200 || bytes < 1 || bytes > 1024 * 1024 ||
                                    !identity(connection, bytes)) throw new IOException("invalid download metadata response");
                            // The cast fits because the length was capped at 1 MiB above.
                            ByteArrayOutputStream out = new ByteArrayOutputStream((int) bytes);
                            try (InputStream body = connection.getInputStream()) {
                                // Reads exactly the declared length; the digest passed in is a
                                // throwaway, and the expected-hash check below hashes the buffer
                                // itself.
                                copyCount(body, out, bytes, digest(), new AtomicLong(), cancel, attemptCancel);
                                // Any byte past the declared length rejects the response.
                                if (body.read() != -1) throw new IOException("oversized metadata"); }
                            byte[] result = out.toByteArray();
                            if (expectedSha256 != null && !hex(digest().digest(result)).equals(expectedSha256))
                                throw new IOException("metadata SHA256 mismatch");
                            return result;
                        } catch (CatalogUnavailable e) { throw e; } catch (RepresentationChanged e) { throw e; } catch (IOException e) { last = e; }
                        finally { connection.disconnect(); cancel.remove(connection);
                                  // Marks this attempt's token done, so any late register on it
                                  // fails.
                                  attemptCancel.remove(connection); attemptCancel.cancel(); }
                        // Cancellation and deadline are checked again before sleeping, so a
                        // cancelled or expired operation stops without a further attempt.
                        cancel.check(); metadataRemaining(deadline);
                        // Back-off is 200 ms after the first failure and 400 ms after the second;
                        // after the third the loop exits without sleeping.
                        if (attempt < 2) try { Thread.sleep(200L << attempt); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); } }
                    // The last failure is rethrown once all three attempts have failed.
                    throw last; } finally { queued.release(); } } });
        } catch (RejectedExecutionException e) { queued.release(); throw new IOException("download engine closed", e); }
        // Waits at most the remaining deadline, and at least 1 ns. On timeout or interrupt the
        // caller's token is cancelled, which disconnects the in-flight attempt, and that token
        // stays cancelled afterwards.
        try { return future.get(Math.max(1L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS); }
        catch (TimeoutException e) { cancel.cancel(); throw new InterruptedIOException("metadata operation deadline"); }
        catch (InterruptedException e) { cancel.cancel(); Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        catch (ExecutionException e) { if (e.getCause() instanceof CatalogUnavailable) throw (CatalogUnavailable) e.getCause();
                                                       // Any cause other than a missing catalog is wrapped,
                                                       // so callers see one failure type.
                                                       throw new IOException("download metadata failed", e.getCause()); }
    }

    /**
     * Called once with the full archive length and the start offset, after the response is checked
     * and before any body byte is written.
     */
    interface LegacyHeaders { void begin(long bytes, long offset) throws IOException; }
    /** Stream one immutable native compatibility archive; do not cache or expose its file identity to callers. */
    void legacyNative(final String path, final long offset, final Cancel cancel, final LegacyHeaders headers, final OutputStream out) throws IOException {
        // Accepts only zip paths under the fixed compatibility directory with no dot segments, and
        // a non-negative offset.
        if (path == null || !path.matches("/Phone/AssetBundle/Android5\\.0/[A-Za-z0-9_./-]+\\.zip") ||
                path.contains("/../") || path.contains("/./") || offset < 0 || cancel == null)
            throw new IOException("unselected compatibility path");
        // Waits for a queue permit, checking only cancellation; there is no overall deadline here.
        try { while (!queued.tryAcquire(100, TimeUnit.MILLISECONDS)) cancel.check(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        final Future<Void> future;
        try { future = network.submit(new Callable<Void>() { public Void call() throws Exception {
            // The per-request token is always cancelled in finally, and the queue permit is
            // released on every exit.
            Cancel attempt = new Cancel(); HttpURLConnection c = null;
            // The whole archive comes in this one request, so it gets an idle timer within the 4 h
            // that the proxy keeps a claimed transfer instead of one 45 s bound.
            try { c = connect(path, cancel, attempt, TimeUnit.HOURS.toMillis(4));
                // A non-zero offset requests an open-ended range from that byte to the end.
                if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                // Total is offset plus the remaining length; for example, offset 1000 with
                // Content-Length 9000 gives 10000.
                int status = c.getResponseCode(); long bytes = contentLength(c), total = offset + bytes;
                // Status must be 200 from the start and 206 when resuming, with a positive
                // unencoded length and a total within MAX_BYTES.
                if (bytes <= 0 || total > MAX_BYTES || !identity(c, bytes) || status != (offset == 0 ? 200 : 206))
                    throw new IOException("invalid compatibility response");
                // Continuing the example above, the server must answer exactly "bytes
                // 1000-9999/10000", so a file that changed size is refused.
                if (offset > 0 && !("bytes " + offset + "-" + (total - 1) + "/" + total).equals(c.getHeaderField("Content-Range")))
                    throw new IOException("compatibility range changed");
                // Headers go out only after the response passed every check, so a refused response
                // writes nothing to out.
                headers.begin(total, offset);
                try (InputStream body = c.getInputStream()) {
                    // Exactly the remaining byte count is copied to out as it arrives.
                    copyCount(body, out, bytes, digest(), new AtomicLong(), cancel, attempt);
                    // Any extra byte after the declared length fails the transfer after the bytes
                    // already sent.
                    if (body.read() != -1) throw new IOException("compatibility body changed");
                }
            } finally { if (c != null) { c.disconnect(); cancel.remove(c); attempt.remove(c); } attempt.cancel(); queued.release(); }
            return null; } }); }
        catch (RejectedExecutionException e) { queued.release(); throw new IOException("download engine closed", e); }
        // Waits with no timeout; the connection's own 4 h bound and idle timer end a stalled
        // transfer.
        try { future.get(); } catch (InterruptedException e) { cancel.cancel(); Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        catch (ExecutionException e) { throw new IOException("compatibility transfer failed", e.getCause()); }
    }

    /** Copy the archive from offset, reading verified chunks while the download runs and the complete blob once it finishes. */
    public void copyVerified(Artifact artifact, long offset, OutputStream out, Future<File> complete, Cancel cancel) throws IOException {
        // The offset must fall inside the archive, and a future for the whole download is
        // required.
        if (offset < 0 || offset >= artifact.bytes || complete == null) throw new IOException("invalid native resume offset");
        byte[] buffer = new byte[65536];
        while (offset < artifact.bytes) {
            cancel.check();
            if (!complete.isDone()) {
                // The chunk holding offset, and the position inside it; for example, offset 40000
                // with 16384-byte chunks gives chunk 2 at position 40000 % 16384 = 7232.
                int chunk = (int) (offset / artifact.chunkBytes);
                File part = child(parts(artifact), chunk + ".ok");
                // A chunk counts as ready only once its .ok file has the right size and hash. A
                // file that vanishes during that check restarts the loop.
                boolean ready;
                // The last chunk is always served from the complete blob.
                try { ready = chunk != artifact.chunks.size() - 1 &&
                                                   validFile(part, partSize(artifact, chunk), artifact.chunks.get(chunk)); }
                catch (FileNotFoundException ignored) { continue; }
                // Waits up to 50 ms for the download to finish and then loops. On finishing, the
                // next pass takes the blob branch; otherwise the chunk is checked again.
                if (!ready) {
                                        try { complete.get(50, TimeUnit.MILLISECONDS); continue; }
                    catch (TimeoutException ignored) { continue; }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
                    catch (ExecutionException e) { throw new IOException("native archive transfer failed", e.getCause()); }
                }
                // Copies from the current position to the end of this chunk only, then the outer
                // loop moves on to the next chunk.
                try (RandomAccessFile in = new RandomAccessFile(part, "r")) {
                    in.seek(offset % artifact.chunkBytes);
                    // End of this chunk, capped at the archive size.
                    long due = Math.min(artifact.bytes, (chunk + 1L) * artifact.chunkBytes);
                    while (offset < due) {
                        cancel.check(); int take = (int) Math.min(65536, due - offset);
                        in.readFully(buffer, 0, take); out.write(buffer, 0, take); offset += take;
                    }
                    // Flushed after each chunk, so a slow download still lets the consumer see
                    // every finished chunk.
                    out.flush();
                } catch (FileNotFoundException e) { /* retirement race; re-check archive. */ }
                // Loops back even after a missing file, because a .ok file can be retired between
                // the check and the open.
                continue;
            }
            // By this point the future is done, so this returns the blob or throws the download's
            // failure.
            File blob = complete(complete);
            // The result must be exactly blobs/<sha> for this artifact, compared in canonical
            // form.
            if (!blob.getCanonicalFile().equals(child(new File(root, "blobs"), artifact.sha256)))
                throw new IOException("foreign archive result");
            // Serves the rest of the archive from offset straight out of the published blob.
            try (RandomAccessFile in = new RandomAccessFile(blob, "r")) {
                in.seek(offset);
                while (offset < artifact.bytes) {
                    cancel.check(); int take = (int) Math.min(65536, artifact.bytes - offset);
                    in.readFully(buffer, 0, take); out.write(buffer, 0, take); offset += take;
                }
            }
            break;
        }
    }
    /**
     * Unwraps the future's result, turning its failure or an interrupt into an IOException.
     */
    private static File complete(Future<File> complete) throws IOException {
        try { return complete.get(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        catch (ExecutionException e) { throw new IOException("native archive transfer failed", e.getCause()); }
    }

    /** Delete a blob that no transfer is using and forget its LRU age. */
    synchronized void discard(String sha256) throws IOException {
        // Deletes the blob and its LRU entry only when no download holds this hash; otherwise it
        // silently keeps it.
        if (!hashValid(sha256)) throw new IOException("invalid retired archive identity");
        if (locks.containsKey(sha256)) return; erase(child(new File(root, "blobs"), sha256)); cacheAccess.remove(sha256);
    }
    /**
     * Stamps a strictly increasing access time: two touches in the same millisecond at time 1000
     * record 1000 and then 1001.
     */
    private synchronized void touched(String sha256) { cacheClock = Math.max(System.currentTimeMillis(), cacheClock + 1); cacheAccess.put(sha256, cacheClock); }
    /**
     * Falls back to the file modification time for blobs not touched since this engine started.
     */
    private long cacheAge(File blob) { Long seen = cacheAccess.get(blob.getName()); return seen == null ? blob.lastModified() : seen; }
    /** Delete oldest unused verified blobs until the retained budget is met; active/current blobs are never removed. */
    synchronized void trimCache(long maximumBytes, int maximumFiles, Set<String> keep) throws IOException {
        // Negative budgets or a missing keep set are refused.
        if (maximumBytes < 0 || maximumFiles < 0 || keep == null) throw new IllegalArgumentException("cache budget");
        File blobs = child(root, "blobs"); File[] observed = blobs.listFiles(); if (observed == null) throw new IOException("content cache unavailable");
        // Only files named by a valid hash are counted, and each is re-resolved through child() so
        // that links to other places are refused.
        List<File> files = new ArrayList<File>(); long total = 0; for (File blob : observed) if (hashValid(blob.getName())) {
            File safe = child(blobs, blob.getName()); if (safe.isFile()) { files.add(safe); total += safe.length(); } }
        // Oldest access first, with ties broken by name so the order is deterministic.
        Collections.sort(files, new Comparator<File>() { public int compare(File a, File b) {
            int order = Long.compare(cacheAge(a), cacheAge(b)); return order == 0 ? a.getName().compareTo(b.getName()) : order;
        } }); int count = files.size(); IOException failed = null; for (File blob : files) {
            // Stops once both the byte and the file budgets are met.
            if (total <= maximumBytes && count <= maximumFiles) break; String sha256 = blob.getName();
            // Locked or kept blobs are skipped but still count toward the totals. For example,
            // with 4 files, a budget of 2 and the oldest kept, the second and third oldest are
            // deleted.
            if (locks.containsKey(sha256) || keep.contains(sha256)) continue; long size = blob.length();
            // A failed delete is remembered and the loop goes on; the last such failure is thrown
            // after every other candidate has been tried.
            try { erase(blob); cacheAccess.remove(sha256); total -= size; count--; } catch (IOException deletionFailed) { failed = deletionFailed; } }
        if (failed != null) throw failed;
    }
    /**
     * Scratch directory for one archive and layout: parts/<sha>/<layoutSha>.
     */
    private File parts(Artifact artifact) throws IOException {
        File suite = child(new File(root, "parts"), artifact.sha256); return child(suite, artifact.layoutSha256);
    }
    /**
     * Names of scratch files this engine creates: assembling, <n>.ok and <n>.partial.
     */
    private static boolean ownedPart(String name) {
        return name.equals("assembling") || name.matches("[0-9]+\\.(ok|partial)");
    }
    /**
     * Removes scratch files in the suite directory and in every layout subdirectory except
     * retainLayout. With retainLayout null it also tries to remove the suite directory itself.
     */
    private static void retireParts(File owned, String retainLayout) {
        File[] entries = owned.listFiles(); if (entries == null) return;
        for (File entry : entries) {
            try {
                File safe = child(owned, entry.getName());
                if (ownedPart(entry.getName())) { if (safe.isFile()) erase(safe); continue; }
                // Skips anything not named by a hash, the retained layout, and anything that is
                // not a directory.
                if (!hashValid(entry.getName()) || entry.getName().equals(retainLayout) || !safe.isDirectory()) continue;
                File[] layoutParts = safe.listFiles();
                if (layoutParts != null) for (File part : layoutParts) if (ownedPart(part.getName())) {
                    File partFile = child(safe, part.getName()); if (partFile.isFile()) try { erase(partFile); } catch (IOException ignored) {} }
                // delete() on a directory only succeeds when it is empty, so a layout holding
                // other entries stays in place.
                safe.delete();
            } catch (IOException ignored) { /* Preserve state and remain fail-closed. */ }
        }
        // Same rule: the suite directory disappears only if nothing is left in it.
        if (retainLayout == null) owned.delete();
    }

    private File lockedDownload(Artifact artifact, Progress progress, Cancel cancel) throws IOException {
        // Both paths pass through child(), which fails if root, blobs or parts now resolve
        // elsewhere.
        cancel.check(); File blob = child(new File(root, "blobs"), artifact.sha256);
        File suite = child(new File(root, "parts"), artifact.sha256);
        // A blob that already hashes correctly is returned after an LRU touch, scratch cleanup and
        // a final progress report with zero wire bytes; this re-hashes the whole file on each
        // call.
        if (validFile(blob, artifact.bytes, artifact.sha256)) { touched(artifact.sha256); retireParts(suite, null);
                                                           cancel.check(); notify(progress, artifact.bytes, artifact.bytes, 0); return blob; }
        // A bad blob is deleted, and scratch from other layouts is cleared while this layout's
        // files are kept for resuming.
        erase(blob); directory(suite); retireParts(suite, artifact.layoutSha256);
        // A leftover assembling file from an earlier run is removed before starting.
        File owned = parts(artifact); directory(owned); File assembling = child(owned, "assembling"); erase(assembling);
        final AtomicLong verified = new AtomicLong(), wire = new AtomicLong(); List<Integer> queue = new ArrayList<Integer>();
        // Every chunk is sorted here: a valid .ok adds to verified, and any other .ok is deleted
        // and its chunk queued.
        for (int i = 0; i < artifact.chunks.size(); i++) {
            cancel.check(); File ok = child(owned, i + ".ok");
            if (validFile(ok, partSize(artifact, i), artifact.chunks.get(i))) verified.addAndGet(partSize(artifact, i));
            else { erase(ok); queue.add(i); }
            // A partial that is not a file or is longer than its chunk is deleted; shorter ones
            // stay for range() to resume.
            File partial = child(owned, i + ".partial"); if (partial.exists() &&
                    (!partial.isFile() || partial.length() > partSize(artifact, i))) erase(partial);
        } notify(progress, verified.get(), artifact.bytes, 0); long reserved = artifact.bytes + (artifact.bytes - verified.get());
        space(reserved);
        try {
            // range() or fullFallback() leaves every chunk as a verified .ok file, or throws.
            if (!queue.isEmpty()) ranges(artifact, owned, queue, verified, wire, progress, cancel);
            cancel.check(); MessageDigest whole = digest();
            // Joins the .ok files in order into assembling while hashing the whole.
            try (FileOutputStream out = new FileOutputStream(assembling)) {
                byte[] buffer = new byte[65536];
                for (int i = 0; i < artifact.chunks.size(); i++) {
                    cancel.check(); try (FileInputStream in = new FileInputStream(child(owned, i + ".ok"))) {
                        int n; while ((n = in.read(buffer)) >= 0) {
                            cancel.check(); if (n == 0) continue;
                            whole.update(buffer, 0, n); out.write(buffer, 0, n); } } }
                // Forces the data to disk before the rename makes it visible.
                out.getFD().sync();
            }
            // Both the joined length and the whole-archive hash must match before publishing.
            if (assembling.length() != artifact.bytes || !hex(whole.digest()).equals(artifact.sha256)) throw new IOException("archive SHA256 mismatch");
            // Rename is the single publish step; a failure leaves no blob behind.
            cancel.check(); if (!assembling.renameTo(blob)) throw new IOException("archive publication failed");
            // Once published, all scratch for this hash is retired and progress reports the full
            // size.
            touched(artifact.sha256); retireParts(suite, null); cancel.check(); notify(progress, artifact.bytes, artifact.bytes, wire.get());
        } finally { try { erase(assembling); } catch (IOException ignored) {} spaceRelease(reserved); }
        // The reservation has been released by now, whether the publish succeeded or not.
        return blob;
    }

    /**
     * Runs the queued chunks as range tasks with at most WORKERS outstanding. The group token is
     * shared by all tasks, and the Representation shared between them pins one ETag and
     * modification time for all of them.
     */
    private void ranges(final Artifact a, final File parts, List<Integer> pending, final AtomicLong verified,
            final AtomicLong wire, final Progress progress, final Cancel cancel) throws IOException {
        ExecutorCompletionService<Integer> service = new ExecutorCompletionService<Integer>(network); List<Future<Integer>> submitted = new ArrayList<Future<Integer>>();
        // fallback is set when the server ignores ranges; next counts submitted chunks and
        // finished counts collected ones.
        boolean fallback = false; int next = 0, finished = 0; final Cancel group = new Cancel(); final Representation representation = new Representation();
        try {
            while (finished < pending.size()) {
                cancel.check();
                // Keeps next - finished below WORKERS; for example, with 10 chunks it submits 0-3,
                // then one more each time a task completes.
                while (next < pending.size() && next - finished < WORKERS) {
                    // Each task holds a queue permit, taken here before submit and released in the
                    // task's finally.
                    final int index = pending.get(next++); try { while (!queued.tryAcquire(100, TimeUnit.MILLISECONDS)) cancel.check(); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
                    try { submitted.add(service.submit(new Callable<Integer>() { public Integer call() throws Exception { try { range(a, parts, index, verified, wire, progress, cancel, group, representation); return index; } finally { queued.release(); } } })); }
                    catch (RejectedExecutionException e) { queued.release(); throw new IOException("download engine closed", e); }
                }
                // Polls every 100 ms so that caller cancellation is checked between completions.
                Future<Integer> done; try { done = service.poll(100, TimeUnit.MILLISECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
                if (done == null) continue;
                                // verified and progress advance only here, on the collecting
                                // thread, after the task returns its chunk index.
                                try { int chunk = done.get(); finished++; submitted.remove(done); verified.addAndGet(partSize(a, chunk)); notifyCurrent(progress, verified, a.bytes, wire); }
                catch (ExecutionException e) {
                    // A full 200 answer ends range mode, and the whole body is fetched after the
                    // other tasks are drained.
                    if (e.getCause() instanceof RangeUnsupported) { fallback = true; break; }
                    // Any other failure, including RepresentationChanged, ends the download; the
                    // finally block then cancels the group so sibling tasks stop too.
                    if (e.getCause() instanceof IOException) throw (IOException) e.getCause(); throw new IOException("range transfer failed", e.getCause()); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); } }
                        } finally { group.cancel(); drain(submitted, cancel); }
        // Runs only after drain, so no range task is still writing chunk files when the fallback
        // rewrites them.
        if (fallback) fullFallback(a, parts, verified, wire, progress, cancel, representation);
    }

    /**
     * Fetches one chunk into <n>.partial, resuming from its current length, and publishes it as
     * <n>.ok after the hash check; up to three counted attempts.
     */
    private void range(Artifact a, File owned, int chunk, AtomicLong verified, AtomicLong wire, Progress progress, Cancel cancel, Cancel group, Representation representation) throws IOException {
        File partial = child(owned, chunk + ".partial"), ok = child(owned, chunk + ".ok");
        // Inclusive byte span of the chunk; for example, chunk 2 of 16384-byte chunks starts at
        // 32768 and ends at 49151.
        long start = chunk * (long) a.chunkBytes, size = partSize(a, chunk), end = start + size - 1;
        IOException last = null; int continuations = 0;
        // attempt is increased at the bottom of the loop, and an uncounted continuation undoes
        // that increase.
        for (int attempt = 0; attempt < 3; ) {
            cancel.check(); group.check();
            // A partial that is already full length is checked and published without any request;
            // if its hash is wrong it is deleted and fetched again.
            if (partial.isFile() && partial.length() == size) {
                if (validFile(partial, size, a.chunks.get(chunk))) {
                    cancel.check();
                    group.check(); if (!partial.renameTo(ok)) throw new IOException("chunk publication failed"); return;
                }
                erase(partial);
            }
            long current = partial.isFile() ? partial.length() : 0;
            // A length outside the chunk is discarded and the chunk restarts from its first byte.
            if (current < 0 || current > size) { erase(partial); current = 0; }
            // No total limit is passed, so this request gets the fixed 45 s wall bound; the group
            // token lets sibling failures abort it.
            HttpURLConnection c = connect(a.path, cancel, group); boolean active = false;
            // Sends the pinned precondition and asks only for the bytes still missing.
            try { representation.condition(c); c.setRequestProperty("Range", "bytes=" + (start + current) + "-" + end);
                int code = c.getResponseCode();
                // 412 means the archive changed on the server; it is never retried and ends the
                // whole download.
                if (code == 412) throw new RepresentationChanged();
                // A full-length 200 means ranges are not honoured; its validators are recorded so
                // the fallback request can be conditioned on them.
                if (code == 200 && identity(c, a.bytes)) { representation.accept(c); throw new RangeUnsupported(); }
                if (code != 206) throw new IOException("invalid range response");
                // Length and Content-Range must match exactly; for example, resuming chunk 2 at
                // 5000 bytes of a 100000-byte archive expects "bytes 37768-49151/100000".
                if (!(identity(c, size - current) &&
                        ("bytes " + (start + current) + "-" + end + "/" + a.bytes).equals(c.getHeaderField("Content-Range")))) throw new IOException("invalid range response");
                // The first response pins the ETag and Last-Modified; a later response that
                // differs throws RepresentationChanged.
                representation.accept(c);
                // Counted as active only after the response is accepted, and uncounted in finally.
                maximum(peakRanges, activeRanges.incrementAndGet());
                maximum(a.peakRanges, a.activeRanges.incrementAndGet()); a.rangeRequests.incrementAndGet(); active = true;
                MessageDigest digest = digest();
                // The digest is first fed the bytes already on disk, so the final hash covers the
                // whole chunk.
                if (current > 0) try (FileInputStream existing = new FileInputStream(partial)) { byte[] seed = new byte[65536]; int n;
                    while ((n = existing.read(seed)) != -1) { cancel.check(); group.check(); if (n > 0) digest.update(seed, 0, n); } }
                // Appends to the partial, so bytes written before a failure stay for the next
                // attempt.
                try (InputStream body = c.getInputStream(); FileOutputStream out = new FileOutputStream(partial, true)) {
                    // Reports progress after each read, showing verified chunks together with the
                    // live wire total.
                    copyCount(body, out, size - current, digest, wire, cancel, group, new Runnable() { public void run() { notifyCurrent(progress, verified, a.bytes, wire); } });
                    if (body.read() != -1) throw new IOException("oversized range body"); }
                // A wrong hash deletes the partial, so the next attempt starts the chunk from
                // zero.
                if (!a.chunks.get(chunk).equals(hex(digest.digest()))) {
                    erase(partial); throw new IOException("chunk SHA256 mismatch"); }
                cancel.check(); group.check(); if (!partial.renameTo(ok)) throw new IOException("chunk publication failed");
                return; }
            catch (RangeUnsupported e) { throw e; } catch (RepresentationChanged e) { throw e; } catch (IOException e) { last = e; }
            finally {
                // Counters fall only if they rose, and the connection leaves both tokens before
                // the next attempt.
                if (active) { activeRanges.decrementAndGet(); a.activeRanges.decrementAndGet(); }
                c.disconnect(); cancel.remove(c); group.remove(c); }
            cancel.check(); group.check();
            // If this failed attempt appended at least 16 KiB, it is not counted and is retried at
            // once without sleeping, up to 64 such continuations.
            if (partial.isFile() && partial.length() >= current + MIN_CONTINUATION_BYTES &&
                    partial.length() <= size && continuations < MAX_CONTINUATIONS) { continuations++; attempt--; }
            else if (attempt < 2) try { Thread.sleep(200L << attempt); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
            // Three counted failures rethrow the last error.
            attempt++; } throw last;
    }
    /**
     * Fetches the whole archive in one request and cuts the body into the chunk files in order.
     */
    private void fullFallback(final Artifact a, final File parts, final AtomicLong verified, final AtomicLong wire,
            final Progress progress, final Cancel cancel, final Representation representation) throws IOException {
        // Waits for a queue permit, checking the caller's token while it waits.
        try { while (!queued.tryAcquire(100, TimeUnit.MILLISECONDS)) cancel.check(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        final Future<Void> future;
        try { future = network.submit(new Callable<Void>() { public Void call() throws Exception { try {
                            // The body is split into chunk partials in order, and each is hashed
                            // and published before the next. A failure midway leaves the earlier
                            // chunks as verified .ok files. The one request carries every chunk,
                            // so it gets 45 s per chunk and an idle timer instead of one 45 s bound.
                            Cancel attempt = new Cancel(); HttpURLConnection c = connect(a.path, cancel, attempt, 45_000L * a.chunks.size());
                            // Conditioned on the validators pinned by the range attempts,
                            // including the 200 answer that triggered this fallback.
                            try { representation.condition(c);
                                // Must be 200 with an unencoded body of exactly the archive size.
                                if (c.getResponseCode() != 200 || !identity(c, a.bytes)) throw new IOException("invalid full fallback response");
                                // The response must carry the same validators already pinned, or
                                // the download fails.
                                representation.accept(c);
                                // verified restarts at 0 because every chunk, even one verified
                                // earlier, is rewritten from this body.
                                try (InputStream body = c.getInputStream()) { verified.set(0);
                                    for (int chunk = 0; chunk < a.chunks.size(); chunk++) {
                                        File partial = child(parts, chunk + ".partial"), ok = child(parts, chunk + ".ok");
                                        MessageDigest d = digest();
                                        // Takes exactly one chunk's bytes from the shared stream
                                        // into a partial that is truncated first.
                                        try (FileOutputStream out = new FileOutputStream(partial)) { copyCount(body, out, partSize(a, chunk), d, wire, cancel, attempt); }
                                        // A bad chunk deletes its partial and ends the transfer;
                                        // chunks published before it stay.
                                        if (!hex(d.digest()).equals(a.chunks.get(chunk))) { erase(partial); throw new IOException("fallback chunk SHA256 mismatch"); }
                                        cancel.check();
                                        // The old .ok is removed first so the rename can replace
                                        // it.
                                        erase(ok); if (!partial.renameTo(ok)) throw new IOException("fallback chunk publication failed");
                                        // The static notify is called directly, because inside
                                        // this anonymous task the name would resolve to
                                        // Object.notify.
                                        verified.addAndGet(partSize(a, chunk)); RangeDownloader.notify(progress, verified.get(), a.bytes, wire.get()); }
                                    // A byte past the archive size fails the transfer after all
                                    // chunks were written.
                                    if (body.read() != -1) throw new IOException("oversized full response"); } }
                            finally { c.disconnect(); cancel.remove(c); attempt.cancel(); } return null; } finally { queued.release(); } } }); }
        catch (RejectedExecutionException e) { queued.release(); throw new IOException("download engine closed", e); }
        // Waits with no timeout; the connection's wall bound of 45 s per chunk and its idle timer
        // bound the wait. For example, 7 chunks allow 315 s.
        try { future.get(); } catch (InterruptedException e) { cancel.cancel(); Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        catch (ExecutionException e) { if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
                                                       throw new IOException("full transfer failed", e.getCause()); }
        finally { drain(Collections.singletonList(future), cancel); }
    }
    /**
     * Waits for each future with one shared 35 s deadline. Task failures are ignored here, an
     * interrupt cancels the token and is restored on exit, and running out of time cancels the
     * token and throws.
     */
    private static void drain(List<? extends Future<?>> futures, Cancel cancel) throws IOException {
        // Exhaust every worker's termination contract before cleanup or final publication.
                boolean interrupted = Thread.interrupted(); long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(35);
        // The loop around get() retries the same future after an interrupt until it finishes or
        // the deadline passes.
        try { for (Future<?> future : futures) for (boolean done = false; !done; ) {
                try { future.get(Math.max(1L, deadline - System.nanoTime()),
                                TimeUnit.NANOSECONDS); done = true; }
                catch (ExecutionException ignored) { done = true; }
                catch (InterruptedException ignored) { cancel.cancel(); interrupted = true; }
                catch (TimeoutException e) { cancel.cancel();
                                                                                            // A worker still running at the deadline makes the
                                                                                            // whole operation fail instead of going on beside
                                                                                            // it.
                                                                                            throw new IOException("content drain deadline exceeded", e); } } }
        finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * A limit of 0 selects the fixed 45 s wall bound with no idle timer, as used for range
     * requests.
     */
    private HttpURLConnection connect(String path, Cancel cancel, Cancel attemptCancel) throws IOException { return connect(path, cancel, attemptCancel, 0L); }
    /**
     * Milliseconds left until deadline; below 1 ms it throws, which also ends retries that have
     * run out of time.
     */
    private static long metadataRemaining(long deadline) throws IOException {
        long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (remaining < 1L) throw new InterruptedIOException("metadata operation deadline"); return remaining;
    }
    private HttpURLConnection connect(String path, Cancel cancel, Cancel attemptCancel, long totalLimit) throws IOException {
        // Both tokens are checked before opening; the path is resolved against the origin and
        // opened with no proxy.
        cancel.check(); attemptCancel.check(); HttpURLConnection raw = (HttpURLConnection) origin.resolve(path).toURL().openConnection(Proxy.NO_PROXY);
        // Only HTTPS connections get the thread's socket tracker; plain loopback HTTP is stopped
        // by disconnecting it instead.
        TrackedTLS tracker = raw instanceof HttpsURLConnection ? tls.get() : null;
        // Range requests get a fixed 45 s wall bound with no idle timer. Metadata and the
        // whole-archive streams (fallback, legacy) get their given wall bound plus an idle timer
        // re-armed on progress. Redirects are off and no proxy is used.
        HttpURLConnection c = totalLimit > 0L ? new TimedConnection(raw, tracker, metadataIdleMillis, totalLimit) :
                                                       new TimedConnection(raw, tracker, 45_000L); c.setInstanceFollowRedirects(false); c.setConnectTimeout(20_000);
        // Socket read timeout is 30 s, or the idle timeout if that is shorter, for the timed
        // whole-body streams.
        c.setReadTimeout(totalLimit > 0L ? (int) Math.min(30_000, metadataIdleMillis) : 30_000);
        c.setUseCaches(false); c.setRequestMethod("GET");
        // Asking for identity encoding keeps Content-Length equal to the body bytes that
        // identity() compares. If the attempt token is already cancelled, the caller-token
        // registration is undone and the connection closed.
        c.setRequestProperty("Accept-Encoding", "identity"); cancel.register(c); try { attemptCancel.register(c); }
        catch (IOException e) { cancel.remove(c); c.disconnect(); throw e; } return c;
    }
    /**
     * Pins the first accepted ETag and Last-Modified for one download; later requests carry them
     * as preconditions, and any difference in a later response fails.
     */
    private static final class Representation {
        private String etag, modified; private boolean bound;
        /**
         * A strong quoted ETag is sent as If-Match; otherwise, including a weak ETag, the pinned
         * Last-Modified is used as If-Unmodified-Since.
         */
        synchronized void condition(HttpURLConnection connection) {
            if (etag != null && etag.startsWith("\"") && etag.endsWith("\"")) connection.setRequestProperty("If-Match", etag);
            else if (modified != null) connection.setRequestProperty("If-Unmodified-Since", modified);
        }
        synchronized void accept(HttpURLConnection connection) throws IOException {
            String nextEtag = connection.getHeaderField("ETag"), nextModified = connection.getHeaderField("Last-Modified");
            // The first response is accepted even when it carries neither header; later ones must
            // then also carry neither.
            if (!bound) { etag = nextEtag; modified = nextModified; bound = true; return; }
            if (!Objects.equals(etag, nextEtag) || !Objects.equals(modified, nextModified))
                throw new RepresentationChanged();
        }
    }
    /**
     * Wraps a connection, passing its settings through, and enforces a deadline by a scheduled
     * stop. After a stop, every guarded call fails with InterruptedIOException.
     */
    private static final class TimedConnection extends HttpURLConnection {
        private final HttpURLConnection delegate; private final TrackedTLS tracker; private final long idleMillis, expires;
        /**
         * Each arm bumps the version; a timer that fires with an older version does nothing, so
         * only the newest timer can stop the request.
         */
        private ScheduledFuture<?> deadline; private long deadlineVersion;
        /**
         * finished is set once the body reaches its end or is closed, stopped once a deadline or
         * abort fires; either one blocks further arming.
         */
        private volatile boolean finished, stopped;
        /**
         * An idle time of 0 leaves only the total wall bound.
         */
        TimedConnection(HttpURLConnection delegate, TrackedTLS tracker, long totalExpiry) throws IOException {
            this(delegate, tracker, 0L, totalExpiry);
        }
        TimedConnection(HttpURLConnection delegate, TrackedTLS tracker, long idleMillis, long totalExpiry)
                throws IOException {
            // Installs this thread's tracker as the socket factory so a stop can close the sockets
            // it opened, then arms the first timer.
            super(delegate.getURL()); this.delegate = delegate; this.tracker = tracker; this.idleMillis = idleMillis;
            expires = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalExpiry);
            if (tracker != null) { tracker.begin(this); ((HttpsURLConnection) delegate).setSSLSocketFactory(tracker); } arm();
        }
        /**
         * Schedules a stop at the sooner of the wall expiry and one idle period; for example, 80 s
         * left with a 30 s idle fires in 30 s unless progress re-arms it, and 10 s left fires in
         * 10 s.
         */
        private synchronized void arm() {
            if (finished || stopped) return; if (deadline != null) deadline.cancel(false);
            final long version = ++deadlineVersion;
            long remaining = Math.max(0, expires - System.nanoTime());
            long delay = idleMillis > 0 ? Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(idleMillis)) : remaining;
            deadline = DEADLINES.schedule(new Runnable() { public void run() { stop(version); } },
                    delay, TimeUnit.NANOSECONDS);
        }
        /**
         * Only idle-timed connections re-arm on progress; range connections keep their single wall
         * timer.
         */
        private void progressed() { if (idleMillis > 0) arm(); }
        /**
         * Marks the body done, invalidates any pending timer, and hands the thread's tracker back
         * without closing sockets.
         */
        synchronized void complete() { if (!finished) { finished = true; ++deadlineVersion;
            if (deadline != null) deadline.cancel(false); if (tracker != null) tracker.finish(this); } }
        /**
         * Version -1 skips the version check, so an abort stops the request whenever it is neither
         * finished nor stopped.
         */
        void abort() { stop(-1L); }
        /**
         * Checks and flags under the monitor; the sockets are closed after leaving it.
         */
        private void stop(long version) { synchronized (this) { if (finished || stopped || version >= 0 && version != deadlineVersion) return; stopped = true; ++deadlineVersion; if (deadline != null) deadline.cancel(false); }
            if (tracker != null) tracker.abort(this); else delegate.disconnect(); }
        void live() throws IOException { if (stopped) throw new InterruptedIOException("content request deadline"); }
        public void connect() throws IOException { live(); delegate.connect(); }
        public boolean usingProxy() { return delegate.usingProxy(); }
        /**
         * disconnect() is an abort, so once complete() has run it returns without touching the
         * delegate or its sockets.
         */
        public void disconnect() { abort(); }
        public void setConnectTimeout(int t) { delegate.setConnectTimeout(t); }
        public void setReadTimeout(int t) { delegate.setReadTimeout(t); }
        public void setUseCaches(boolean u) { delegate.setUseCaches(u); }
        public void setRequestMethod(String m) throws ProtocolException { delegate.setRequestMethod(m); }
        public void setInstanceFollowRedirects(boolean f) { delegate.setInstanceFollowRedirects(f); }
        public void setRequestProperty(String k, String v) { delegate.setRequestProperty(k, v); }
        public String getHeaderField(String name) { return delegate.getHeaderField(name); }
        /**
         * Checks before and after blocking, so a deadline that fires mid-call still surfaces as a
         * timeout; headers arriving count as progress.
         */
        public int getResponseCode() throws IOException { live(); int value = delegate.getResponseCode(); live(); progressed(); return value; }
        public InputStream getInputStream() throws IOException {
            // The wrapper stream completes on end of stream or close, and re-arms the idle timer
            // on each non-empty read.
            live(); return new FilterInputStream(delegate.getInputStream()) {
                public int read() throws IOException { live(); int value = super.read(); if (value < 0) complete(); else progressed(); return value; }
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    live(); int value = in.read(buffer, offset, length); if (value < 0) complete(); else if (value > 0) progressed(); return value; }
                public void close() throws IOException { try { super.close(); } finally { complete(); } }
            };
        }
    }
    /**
     * Wraps the default TLS factory and records the plain sockets made for the thread's current
     * owner, so a stop can close them and break a blocked read.
     */
    private static final class TrackedTLS extends SSLSocketFactory {
        private final SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        private final Set<Socket> sockets = new HashSet<Socket>(); private TimedConnection owner;
        /**
         * An owner already stopped cannot take over; otherwise it replaces any earlier owner on
         * this thread.
         */
        synchronized void begin(TimedConnection owner) throws IOException {
            if (owner.stopped) throw new InterruptedIOException("content request deadline"); this.owner = owner;
        }
        /**
         * Prunes closed sockets and refuses new ones when there is no live owner, closing the
         * socket it was handed.
         */
        synchronized Socket track(Socket socket) throws IOException {
            for (Iterator<Socket> i = sockets.iterator(); i.hasNext(); ) if (i.next().isClosed()) i.remove();
            if (owner == null || owner.stopped) { socket.close(); throw new InterruptedIOException("content request closed"); }
            sockets.add(socket); return socket;
        }
        /**
         * Ownership is released only by the connection that holds it.
         */
        synchronized void finish(TimedConnection owner) { if (this.owner == owner) this.owner = null; }
        /**
         * Closes every tracked socket, but only for the current owner, so a late stop from an
         * earlier request cannot close a newer request's sockets.
         */
        synchronized void abort(TimedConnection owner) { if (this.owner != owner) return; this.owner = null; for (Socket socket : sockets) { try { socket.close(); } catch (IOException ignored) {} } sockets.clear(); }
        public String[] getDefaultCipherSuites() { return trusted.getDefaultCipherSuites(); }
        public String[] getSupportedCipherSuites() { return trusted.getSupportedCipherSuites(); }
        public Socket createSocket() throws IOException { return track(new Socket()); }
        /**
         * Tracks the plain socket given by the caller before layering TLS over it.
         */
        public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { track(s); return trusted.createSocket(s, h, p, a); }
        /**
         * Binds the local address if one is given, connects within 20 s, and layers TLS with
         * auto-close; closing the tracked plain socket breaks the TLS socket above it.
         */
        private Socket connected(String host, int port, InetAddress address, int local) throws IOException {
            Socket s = track(new Socket()); if (address != null) s.bind(new InetSocketAddress(address, local));
            s.connect(new InetSocketAddress(host, port), 20_000); return trusted.createSocket(s, host, port, true);
        }
        public Socket createSocket(String h, int p) throws IOException { return connected(h, p, null, 0); }
        public Socket createSocket(String h, int p, InetAddress address, int local) throws IOException { return connected(h, p, address, local); }
        public Socket createSocket(InetAddress host, int port) throws IOException { return connected(host.getHostAddress(), port, null, 0); }
        public Socket createSocket(InetAddress host, int port, InetAddress address, int local) throws IOException { return connected(host.getHostAddress(), port, address, local); }
    }
    /**
     * Copies exactly expected bytes, then requires end of stream.
     */
    private static void copyExact(InputStream in, OutputStream out, long expected, MessageDigest digest,
            AtomicLong total, Cancel cancel, Cancel group) throws IOException {
        copyCount(in, out, expected, digest, total, cancel, group);
        if (in.read() != -1) throw new IOException("oversized range body");
    }
    private static void copyCount(InputStream in, OutputStream out, long expected, MessageDigest digest,
            AtomicLong total, Cancel cancel, Cancel group) throws IOException {
        copyCount(in, out, expected, digest, total, cancel, group, null);
    }
    /**
     * Reads at most 64 KiB or the bytes left, whichever is less, so it never consumes past
     * expected. Each block is hashed, written and counted, then the callback runs; a zero-length
     * read is retried, and an early end of stream throws EOFException.
     */
    private static void copyCount(InputStream in, OutputStream out, long expected, MessageDigest digest,
            AtomicLong total, Cancel cancel, Cancel group, Runnable afterCount) throws IOException {
        byte[] buffer = new byte[65536]; long left = expected;
        while (left > 0) { cancel.check(); group.check();
            int want = (int) Math.min(buffer.length, left), n = in.read(buffer, 0, want);
            if (n < 0) throw new EOFException("truncated content body");
            if (n == 0) continue; digest.update(buffer, 0, n); out.write(buffer, 0, n); total.addAndGet(n);
            left -= n; if (afterCount != null) afterCount.run(); }
    }
    /**
     * Chunk length, shorter only for the last chunk; for example, 100000 bytes in 16384-byte
     * chunks gives chunk 6 a length of 100000 - 98304 = 1696.
     */
    private static long partSize(Artifact a, int chunk) { return Math.min(a.chunkBytes, a.bytes - chunk * (long) a.chunkBytes); }
    private static long contentLength(HttpURLConnection c) {
        String raw = c.getHeaderField("Content-Length");
        // Allows at most 13 digits with no leading zero, so parsing cannot overflow; anything else
        // gives -1.
        if (raw == null || !raw.matches("0|[1-9][0-9]{0,12}")) return -1;
        try { return Long.parseLong(raw); } catch (NumberFormatException e) { return -1; }
    }
    /**
     * True only for no encoding or "identity", with a Content-Length that is exactly the expected
     * decimal text.
     */
    private static boolean identity(HttpURLConnection c, long expected) {
        String encoding = c.getHeaderField("Content-Encoding");
        return (encoding == null || encoding.equalsIgnoreCase("identity")) && Long.toString(expected)
                               .equals(c.getHeaderField("Content-Length"));
    }
    private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }
    /**
     * Two lowercase hex digits per byte, matching the form hashValid expects.
     */
    private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(bytes.length * 2); for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 255)); return out.toString(); }
    private static boolean hashValid(String hash) { return hash != null && hash.matches("[0-9a-f]{64}"); }
    /**
     * The canonical parent must be the canonical owner, and the absolute path must equal the
     * canonical one. A name that resolves elsewhere, such as through a symbolic link or a dot
     * segment, throws.
     */
    private static File child(File owner, String name) throws IOException { File x = new File(owner, name); if (!x.getCanonicalFile().getParentFile().equals(owner.getCanonicalFile()) || !x.getAbsoluteFile().equals(x.getCanonicalFile())) throw new IOException("content cache path changed"); return x; }
    /**
     * Checks again after mkdirs fails, because another thread may have created the directory in
     * between.
     */
    private static void directory(File d) throws IOException { if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory()) throw new IOException("content cache unavailable"); }
    /**
     * A missing file is fine; only a delete that fails on an existing file throws.
     */
    private static void erase(File f) throws IOException { if (f.exists() && !f.delete()) throw new IOException("content scratch removal failed"); }
    /**
     * The size is compared before hashing, so a file of the wrong length is refused without being
     * read.
     */
    private static boolean validFile(File f, long bytes, String sha) throws IOException {
        if (!f.isFile() || f.length() != bytes) return false; MessageDigest d = digest();
        try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) >= 0;) if (n != 0) d.update(b, 0, n); }
        return hex(d.digest()).equals(sha);
    }
    private static void notify(Progress progress, long complete, long total, long wire) { if (progress != null) progress.update(complete, total, wire); }
    /**
     * Calls on one Progress object are made one at a time here, because several range workers
     * report concurrently.
     */
    private static void notifyCurrent(Progress progress, AtomicLong verified, long bytes, AtomicLong wire) {
        if (progress != null) synchronized (progress) { progress.update(verified.get(), bytes, wire.get()); }
    }
    /**
     * Visible within the package so callers can tell a missing catalog apart from other metadata
     * failures.
     */
    static final class CatalogUnavailable extends IOException {
        private static final long serialVersionUID = 1L;
        CatalogUnavailable() { super("selected origin has no download catalog"); }
    }
    /**
     * Internal signal from range() to ranges() that the server sent the full body.
     */
    private static final class RangeUnsupported extends IOException { private static final long serialVersionUID = 1L; }
    /**
     * Thrown on 412 or on changed validators; range() rethrows it without retrying.
     */
    private static final class RepresentationChanged extends IOException {
        private static final long serialVersionUID = 1L; RepresentationChanged() { super("content representation changed"); }
    }

    /**
     * Runs only once; it cancels the registered download tokens and stops accepting new tasks, and
     * tasks already queued may still run.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true;
        for (Cancel cancel : running) cancel.cancel(); network.shutdown();
    }
}
