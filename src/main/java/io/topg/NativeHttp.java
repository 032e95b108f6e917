/*
 * Sends one form-encoded POST per instance to an allowed endpoint on a small shared daemon thread
 * pool, and publishes the outcome in response as the status code, a newline and the body text.
 * start validates the URL and body, arms a timeout on a shared scheduler, then hands send to the
 * workers. The worker result, the timer's cancel and any rejection all reach finish, where the
 * completed flag lets only the first result be stored. "0\n" marks any failure, rejection or
 * timeout, and response stays null until finish runs.
 */
package io.topg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeHttp {
    /**
     * Caps captured body bytes at 1 MiB; a larger response becomes a failure result.
     */
    private static final int MAX_RESPONSE = 1048576;
    private static final int TIMEOUT_MS = 15000;
    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(runnable, "topg-native-http");
        thread.setDaemon(true);
        return thread;
    };
    /**
     * Two workers with a queue of eight; when both threads are busy and the queue is full, submit
     * throws and start's catch turns that into "0\n".
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), THREADS);
    /**
     * Removing cancelled timers keeps finished requests' deadlines from staying queued until they
     * expire.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1, THREADS);

    static {
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean completed = new AtomicBoolean();
    public volatile String response;
    private volatile Future<?> task;
    private volatile HttpURLConnection connection;
    private volatile ScheduledFuture<?> deadline;

    public void start(String rawUrl, String encodedForm) {
        // Each instance runs at most once; later calls return without doing anything.
        if (!started.compareAndSet(false, true)) return;
        try {
            URL url = new URL(rawUrl);
            // Only the service host over HTTPS or a local loopback endpoint is allowed
            boolean secure = "https".equals(url.getProtocol()) &&
                    "topg.example".equals(url.getHost()) &&
                    (url.getPort() == -1 || url.getPort() == 443);
            boolean loopback = "http".equals(url.getProtocol()) &&
                    "127.0.0.1".equals(url.getHost());
            // Credentials, query strings, fragments and any path outside the five native actions
            // are rejected before any network work.
            if ((!secure && !loopback) || url.getUserInfo() != null ||
                    url.getQuery() != null || url.getRef() != null ||
                    !url.getPath().matches("/native/(login|logout|message|me|status)")) {
                finish("0\n");
                return;
            }
            byte[] body = encodedForm.getBytes(StandardCharsets.UTF_8);
            if (body.length > 65536) {
                finish("0\n");
                return;
            }
            // Bounds the whole exchange at 15 s, even when connect and read each stay inside their
            // own timeouts.
            deadline = DEADLINES.schedule(this::cancel, TIMEOUT_MS, TimeUnit.MILLISECONDS);
            task = WORKERS.submit(() -> send(url, body));
        } catch (Exception ignored) {
            finish("0\n");
        }
    }

    private void send(URL url, byte[] body) {
        HttpURLConnection active = null;
        try {
            if (completed.get()) return;
            active = (HttpURLConnection) url.openConnection();
            connection = active;
            // Rechecked after publishing connection, so a timeout that fired during openConnection
            // stops the request before anything is sent.
            if (completed.get()) return;
            active.setRequestMethod("POST");
            active.setConnectTimeout(TIMEOUT_MS);
            active.setReadTimeout(TIMEOUT_MS);
            active.setInstanceFollowRedirects(false);
            active.setUseCaches(false);
            active.setDoOutput(true);
            active.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            active.setRequestProperty("User-Agent", "TOPG-NativeHttp/1");
            active.setRequestProperty("Accept-Encoding", "identity");
            // Sends a Content-Length header and streams the body instead of buffering it.
            active.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = active.getOutputStream()) {
                out.write(body);
            }

            int status = active.getResponseCode();
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            // Statuses of 400 and above read the error stream, which may be null and then give an
            // empty body.
            try (InputStream in = status < 400
                    ? active.getInputStream() : active.getErrorStream()) {
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // With 1048000 bytes captured, a further 4096-byte read would exceed
                        // 1048576, so the throw yields "0\n".
                        if (captured.size() + count > MAX_RESPONSE) throw new IOException();
                        captured.write(buffer, 0, count);
                    }
                }
            }
            // A 200 reply with body ok becomes "200\nok".
            finish(status + "\n" + new String(
                    captured.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            finish("0\n");
        } finally {
            // Clearing connection afterwards leaves a late cancel nothing to disconnect.
            if (active != null) active.disconnect();
            connection = null;
        }
    }

    private void finish(String value) {
        // Only the first caller sets response, but the timer is cancelled on every call.
        if (completed.compareAndSet(false, true)) response = value;
        ScheduledFuture<?> timer = deadline;
        if (timer != null) timer.cancel(false);
    }

    /**
     * Storing the failure first means a worker that finishes later cannot overwrite it; the
     * interrupt and disconnect then unblock any pending I/O.
     */
    public void cancel() {
        finish("0\n");
        Future<?> current = task;
        if (current != null) current.cancel(true);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }
}
