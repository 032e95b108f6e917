/*
 * Exposes a JavaScript bridge that lets one install page in a WebView download a selected game
 * archive natively, then read verified slices of it, or of its extracted ZIP members, in chunks of
 * at most 65536 bytes. Every bridge call except close() first re-reads the page URL through
 * guard(), so only the install page on the route origin, carrying the recorded game, pin and
 * nonce, can act. capabilities() must come first to record that selection; then either repair,
 * readRepair and repaired, or open, index, read and finish. Failures in repair, repaired or open,
 * close(), finish() or detaching the view retire the bridge, and download and extraction cleanup
 * runs later on one shared background thread.
 */
package io.topg;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeWebDownloads {
    /**
     * Held weakly, so the bridge registered on the WebView does not stop the view from being
     * collected; page() fails once it is gone.
     */
    private final WeakReference<WebView> view;
    /**
     * Token passed to the native download start calls and checked after archive reads; retireLater
     * cancels it through NativeDownloads.cancelSelection.
     */
    private final RangeDownloader.Cancel selection = new RangeDownloader.Cancel();
    /**
     * Token passed to member extraction and re-hashing; marking it cancelled makes those loops
     * throw at their next check.
     */
    private final RangeDownloader.Cancel extraction = new RangeDownloader.Cancel();
    /**
     * Lets at most one dispose task be queued per bridge; it is reset when the executor rejects
     * the task, so a later retire can queue again.
     */
    private final AtomicBoolean retirementQueued = new AtomicBoolean();
    /**
     * Shared by every bridge in the process, so each started download gets a distinct generation
     * that, paired with id, addresses it in NativeDownloads.
     */
    private static final AtomicLong generations = new AtomicLong();
    /**
     * One daemon thread with a queue of 16 pending tasks; once the queue is full, AbortPolicy
     * throws RejectedExecutionException, which retireLater catches.
     */
    private static final ExecutorService cleanup = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(16),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable work) {
                    Thread thread = new Thread(work, "topg-cocos-retire");
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Native download id; null before open or repair, after repaired() and after dispose.
     */
    private volatile String id;
    private long generation;
    private String game;
    private String pin;
    /**
     * Recorded by the first capabilities call; once set, every later selection and notification
     * must carry the same value.
     */
    private volatile String nonce;
    private String selectedGame;
    private String selectedPin;
    /**
     * Set once repair() has started a member download; it routes readRepair, repaired and finish
     * into the repair path.
     */
    private boolean repaired;
    /**
     * Built lazily by prepare(); non-null means the archive is being extracted for reading, which
     * blocks repair and its reads.
     */
    private ZipMembers zip;
    /**
     * Once true, guard rejects every call, so a retired bridge cannot be reused.
     */
    private volatile boolean closed;
    /**
     * Canonical path and modification time pinned by the first readRepair; later reads fail if
     * either differs.
     */
    private File repairFile;
    private long repairModified;
    /**
     * Extracted members keyed by member index; finish re-hashes every entry before a completed
     * retirement.
     */
    private final Map<Integer, VerifiedMember> verifiedMembers =
            new HashMap<Integer, VerifiedMember>();

    /**
     * An extracted member file pinned to its canonical path, expected length and the modification
     * time seen at extraction; check() is the cheap test, verify() the full hash.
     */
    private static final class VerifiedMember {
        final File file;
        final ZipMembers.Member member;
        final long modified;
        int fullVerifications = 1;
        /**
         * A file whose absolute path differs from its canonical path, such as one reached through
         * a symbolic link, is rejected before anything is recorded.
         */
        VerifiedMember(File file, ZipMembers.Member member) throws IOException {
            File normalized = file.getCanonicalFile();
            if (!file.getAbsoluteFile().equals(normalized)) {
                throw new IOException("extracted member link changed");
            }
            this.file = normalized;
            this.member = member;
            modified = this.file.lastModified();
            check();
        }

        /**
         * Reads no content: the file must still be a regular file of exactly member.bytes with an
         * unchanged modification time.
         */
        void check() throws IOException {
            if (!this.file.isFile() || this.file.length() != this.member.bytes
                    || this.file.lastModified() != this.modified)
                throw new IOException("extracted member changed");
        }

        /**
         * Hashes the whole file with SHA-256 and compares lowercase hex to member.sha, running
         * check() before and after so a change during hashing also fails; cancellation is checked
         * per 32 KiB chunk.
         */
        void verify(RangeDownloader.Cancel cancel) throws Exception {
            cancel.check();
            check();
            if (!this.file.getAbsoluteFile().equals(this.file.getCanonicalFile()))
                throw new IOException("extracted member link changed");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] chunk = new byte[32768];
            try (FileInputStream input = new FileInputStream(this.file)) {
                int read;
                while ((read = input.read(chunk)) >= 0) {
                    cancel.check();
                    if (read != 0) digest.update(chunk, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest())
                actual.append(String.format(Locale.US, "%02x", value & 255));
            check();
            if (!this.member.sha.equals(actual.toString()))
                throw new IOException("extracted member SHA256 changed");
            fullVerifications++;
        }
    }
    private NativeWebDownloads(WebView webView) {
        this.view = new WeakReference<WebView>(webView);
    }

    /**
     * Detaching from the window retires the bridge; reattaching does nothing, so a detached bridge
     * stays closed.
     */
    public static void attach(final WebView webView) {
        final NativeWebDownloads bridge = new NativeWebDownloads(webView);
        webView.addJavascriptInterface(bridge, "TOPGNativeDownloads");
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                bridge.retireLater();
            }
        });
    }

    /**
     * WebView is read on the main thread: called there, the URL is read directly; from any other
     * thread the read is posted and awaited for up to two seconds.
     */
    private String page() throws Exception {
        final WebView webView = view.get();
        if (webView == null) throw new IOException("content view closed");
        if (Looper.myLooper() == Looper.getMainLooper()) return webView.getUrl();
        // One-element array lets the posted runnable hand its result back to this thread.
        final String[] url = new String[1];
        final CountDownLatch ready = new CountDownLatch(1);
        if (!webView.post(new Runnable() {
            @Override public void run() {
                try {
                    url[0] = webView.getUrl();
                } finally {
                    ready.countDown();
                }
            }
        })) throw new IOException("content view closed");
        if (!ready.await(2, TimeUnit.SECONDS) || url[0] == null)
            throw new IOException("content view unavailable");
        return url[0];
    }

    /**
     * Accepts only the install page on the route origin, with no user info or query, and a
     * fragment of exactly game, pin and nonce; an optional prefix topg-<kind>? marks one of four
     * notifications, and progress also needs value 0..100, which is removed. With requiredNonce,
     * all three must equal the recorded selection. Example:
     * #topg-progress?game=a&pin=b&nonce=c&value=42 returns {game=a, pin=b, nonce=c}.
     */
    private Map<String, String> guard(String requiredNonce) throws Exception {
        if (closed) throw new IOException("content scene closed");
        URI uri = new URI(page());
        URI allowed = new URI(RuntimeRoute.origin());
        if (!uri.getScheme().equals(allowed.getScheme())
                || !uri.getRawAuthority().equals(allowed.getRawAuthority())
                || uri.getUserInfo() != null
                || !uri.getRawPath().equals("/web-games/install.html")
                || uri.getQuery() != null || uri.getFragment() == null)
            throw new IOException("content page fence");
        String rawFragment = uri.getRawFragment(), notification = null;
        if (rawFragment.startsWith("topg-")) {
            int separator = rawFragment.indexOf('?');
            // Notifications are accepted only after capabilities has recorded a nonce.
            if (separator < 0 || nonce == null) throw new IOException("content notification fence");
            notification = rawFragment.substring(5, separator);
            if (!Arrays.asList("progress", "installed", "exit", "error").contains(notification))
                throw new IOException("content notification fence");
            rawFragment = rawFragment.substring(separator + 1);
        }
        Map<String, String> out = new HashMap<String, String>();
        for (String pair : rawFragment.split("&")) {
            // Limit -1 keeps an empty value, so game= splits into two items and then fails the
            // value pattern; put returning non-null rejects a repeated key.
            String[] items = pair.split("=", -1);
            if (items.length != 2 || !items[0].matches("[a-z]+")
                    || !items[1].matches("[a-z0-9_]+")
                    || out.put(items[0], items[1]) != null)
                throw new IOException("content selection fence");
        }
        if ("progress".equals(notification)) {
            String value = out.remove("value");
            // Accepts 0, 1..99 without a leading zero, and 100; 07 and 101 fail.
            if (value == null || !value.matches("0|[1-9][0-9]?|100"))
                throw new IOException("content progress fence");
        }
        if (out.size() != 3 || !out.containsKey("game") || !out.containsKey("pin")
                || !out.containsKey("nonce")) throw new IOException("content selection fence");
        if (requiredNonce != null && (!requiredNonce.equals(out.get("nonce"))
                || !selectedGame.equals(out.get("game")) || !selectedPin.equals(out.get("pin"))))
            throw new IOException("content scene fence");
        return out;
    }

    /**
     * Every failed bridge call returns this same JSON, whatever the cause.
     */
    private static String failure() {
        return "{\"error\":\"Verified native installation unavailable\"}";
    }

    /**
     * Requires game of 1..80 characters from [a-z0-9_], pin of 64 hex digits and nonce of 32; the
     * first call records them and later calls must repeat them exactly. The fixed limits returned
     * match this bridge: bridgeBytes equals the 65536-byte read cap.
     */
    @JavascriptInterface
    public synchronized String capabilities() {
        try {
            Map<String, String> fields = guard(null);
            String game = fields.get("game"), pin = fields.get("pin"), nonce = fields.get("nonce");
            if (game == null || !game.matches("[a-z0-9_]{1,80}") || pin == null
                    || !pin.matches("[a-f0-9]{64}") || nonce == null
                    || !nonce.matches("[a-f0-9]{32}"))
                throw new IOException("unselected content page");
            if (this.nonce != null && (!this.nonce.equals(nonce)
                    || !selectedGame.equals(game) || !selectedPin.equals(pin)))
                throw new IOException("content selection changed");
            selectedGame = game;
            selectedPin = pin;
            this.nonce = nonce;
            return "{\"rangeVersion\":1,\"zipVersion\":1,\"repairVersion\":1,"
                    + "\"globalRanges\":8,\"activeGlobalRanges\":4,\"bridgeBytes\":65536}";
        } catch (Exception error) {
            return failure();
        }
    }

    /**
     * Starts a download of the member identified by sha within the selected game's archive,
     * allowed only while no download or extraction is active; guard runs again after the blocking
     * start, in case the page has navigated meanwhile.
     */
    @JavascriptInterface
    public synchronized String repair(String nonce, String sha) {
        try {
            guard(nonce);
            if (id != null || zip != null || !nonce.equals(this.nonce))
                throw new IOException("repair scene busy");
            generation = generations.incrementAndGet();
            id = NativeDownloads.startSelectedMember("/web-games/" + selectedGame + "/"
                    + selectedPin + "/game.zip", selectedGame, selectedPin, sha, generation, selection);
            selection.check();
            guard(nonce);
            repaired = true;
            // Generation is sent as a string, so JavaScript numbers cannot round values above
            // 2^53.
            return new JSONObject().put("id", id).put("generation", Long.toString(generation))
                    .put("ranges", 8).put("activeRanges", 4).toString();
        } catch (Exception error) {
            retireLater();
            return failure();
        }
    }

    /**
     * Returns base64 of bytes offset..offset+bytes-1 of the repair download, after confirming the
     * file still has the pinned path and modification time and the length NativeDownloads expects.
     */
    @JavascriptInterface
    public synchronized String readRepair(String nonce, String offset, int bytes) {
        try {
            guard(nonce);
            if (!repaired || id == null || zip != null || offset == null
                    || !offset.matches("0|[1-9][0-9]{0,9}") || bytes < 1 || bytes > 65536)
                throw new IOException();
            File file = NativeDownloads.archiveFile(id, generation);
            if (repairFile == null) {
                repairFile = file.getCanonicalFile();
                repairModified = file.lastModified();
            }
            if (!file.getCanonicalFile().equals(repairFile) || !file.isFile()
                    || file.lastModified() != repairModified
                    || file.length() != NativeDownloads.archiveBytes(id, generation))
                throw new IOException("repair body changed");
            long start = Long.parseLong(offset);
            // Example: a 100-byte file with bytes 40 allows start 60, reading 60..99, while start
            // 61 fails.
            if (start > file.length() - bytes) throw new IOException("repair bridge bounds");
            byte[] data = new byte[bytes];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(start);
                input.readFully(data);
            }
            selection.check();
            guard(nonce);
            return new JSONObject().put("data",
                    Base64.encodeToString(data, Base64.NO_WRAP)).put("bytes", bytes).toString();
        } catch (Exception error) {
            return failure();
        }
    }

    /**
     * Hashes the whole repair download and compares it to archiveHash; on a match it retires the
     * download as completed and clears id, leaving repaired true and zip null, the state finish()
     * treats as a finished repair.
     */
    @JavascriptInterface
    public synchronized String repaired(String nonce) {
        try {
            guard(nonce);
            if (!repaired || id == null || zip != null) throw new IOException();
            File file = NativeDownloads.archiveFile(id, generation);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] chunk = new byte[32768];
            try (FileInputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(chunk)) >= 0) {
                    selection.check();
                    if (read != 0) digest.update(chunk, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest())
                actual.append(String.format(Locale.US, "%02x", value & 255));
            if (!actual.toString().equals(NativeDownloads.archiveHash(id, generation)))
                throw new IOException("repair SHA changed");
            guard(nonce);
            NativeDownloads.retireCompleted(id, generation);
            id = null;
            repairFile = null;
            return "{\"repaired\":true}";
        } catch (Exception error) {
            retireLater();
            return failure();
        }
    }

    /**
     * Starts the full archive download for the selection recorded by capabilities, which the
     * arguments must repeat exactly; the archive index must then name the same gameKey and
     * manifestSha256.
     */
    @JavascriptInterface
    public synchronized String open(String game, String pin, String nonce) {
        try {
            guard(nonce);
            if (id != null || game == null || !game.matches("[a-z0-9_]{1,80}")
                    || pin == null || !pin.matches("[a-f0-9]{64}")
                    || nonce == null || !nonce.matches("[a-f0-9]{32}")
                    || !nonce.equals(this.nonce) || !game.equals(selectedGame)
                    || !pin.equals(selectedPin))
                throw new IOException("unselected game pack");
            generation = generations.incrementAndGet();
            id = NativeDownloads.startSelected("/web-games/" + game + "/" + pin + "/game.zip",
                    generation, selection);
            selection.check();
            guard(nonce);
            JSONObject indexed = new JSONObject(NativeDownloads.archiveIndex(id, generation));
            if (!game.equals(indexed.getString("gameKey"))
                    || !pin.equals(indexed.getString("manifestSha256")))
                throw new IOException("pack selection changed");
            this.game = game;
            this.pin = pin;
            this.nonce = nonce;
            return new JSONObject().put("id", id).put("generation", Long.toString(generation))
                    .put("ranges", 8).put("activeRanges", 4).toString();
        } catch (Exception error) {
            retireLater();
            return failure();
        }
    }

    /**
     * Requires prepare() to have run; a member is extracted and pinned on first use, and every
     * later access re-runs the cheap check.
     */
    private VerifiedMember verifiedMember(int index) throws Exception {
        VerifiedMember verified = verifiedMembers.get(index);
        if (verified == null) {
            ZipMembers.Member member = zip.member(index);
            verified = new VerifiedMember(zip.extract(index, extraction), member);
            verifiedMembers.put(index, verified);
        }
        verified.check();
        return verified;
    }

    @JavascriptInterface
    public synchronized String status(String nonce) {
        try {
            guard(nonce);
            if (id == null || !nonce.equals(this.nonce)) throw new IOException();
            JSONObject value = new JSONObject(NativeDownloads.status(id, generation));
            // The status is passed on without its archivePath field.
            value.remove("archivePath");
            return value.toString();
        } catch (Exception error) {
            return failure();
        }
    }

    /**
     * Runs once per download: the index must list 1..20001 members, matching the central directory
     * entry count, and each must use method 0 (stored) or 8 (deflate). Members extract into
     * cocos-<id>-<generation> under the archive's grandparent directory, so each generation gets
     * its own directory.
     */
    private void prepare() throws Exception {
        if (zip != null) return;
        File file = NativeDownloads.archiveFile(id, generation);
        JSONObject index = new JSONObject(NativeDownloads.archiveIndex(id, generation));
        JSONObject central = index.getJSONObject("centralDirectory");
        JSONArray rows = index.getJSONArray("members");
        List<ZipMembers.Member> members = new ArrayList<ZipMembers.Member>();
        if (rows.length() < 1 || rows.length() > 20001
                || central.getInt("entries") != rows.length())
            throw new IOException("ZIP member limit");
        for (int member = 0; member < rows.length(); member++) {
            JSONObject row = rows.getJSONObject(member);
            long method = integer(row, "compression");
            if (method != 0 && method != 8) throw new IOException("unsupported ZIP method");
            members.add(new ZipMembers.Member(row.getString("path"), row.getString("sha256"),
                    row.getString("mime"), integer(row, "bytes"), integer(row, "compressedBytes"),
                    integer(row, "localHeaderOffset"), integer(row, "crc32"), (int) method));
        }
        File root = new File(file.getParentFile().getParentFile(), "cocos-" + id + "-" + generation);
        zip = new ZipMembers(file, root, integer(index, "bytes"), integer(index, "expandedBytes"),
                integer(central, "offset"), integer(central, "bytes"), central.getString("sha256"),
                members);
    }

    /**
     * Zero-byte members are extracted and verified here, because read() can never reach them: with
     * bytes at least 1, start > 0 - bytes always fails.
     */
    @JavascriptInterface
    public synchronized String index(String nonce) {
        try {
            guard(nonce);
            if (id == null || !nonce.equals(this.nonce)) throw new IOException();
            prepare();
            JSONArray rows = new JSONObject(NativeDownloads.archiveIndex(id, generation)).getJSONArray("members");
            JSONArray members = new JSONArray();
            for (int member = 0; member < rows.length(); member++) {
                ZipMembers.Member item = zip.member(member);
                if (item.bytes == 0) verifiedMember(member);
                members.put(new JSONObject().put("path", item.path).put("bytes", item.bytes)
                        .put("sha256", item.sha).put("mime", item.mime).put("member", member));
            }
            return new JSONObject().put("game", game).put("pin", pin).put("members", members).toString();
        } catch (Exception error) {
            return failure();
        }
    }

    /**
     * Applies the same offset and size rules as readRepair against the member's size; check()
     * after reading makes a file that changed during the read fail.
     */
    @JavascriptInterface
    public synchronized String read(String nonce, int member, String offset, int bytes) {
        try {
            guard(nonce);
            if (id == null || !nonce.equals(this.nonce) || offset == null
                    || !offset.matches("0|[1-9][0-9]{0,9}") || bytes < 1 || bytes > 65536) throw new IOException();
            prepare();
            ZipMembers.Member item = zip.member(member);
            long start = Long.parseLong(offset);
            if (start > item.bytes - bytes) throw new IOException("ZIP bridge bounds");
            VerifiedMember verified = verifiedMember(member);
            byte[] data = new byte[bytes];
            try (RandomAccessFile input = new RandomAccessFile(verified.file, "r")) {
                input.seek(start);
                input.readFully(data);
            }
            verified.check();
            extraction.check();
            guard(nonce);
            return new JSONObject().put("data",
                    Base64.encodeToString(data, Base64.NO_WRAP)).put("bytes", bytes).toString();
        } catch (Exception error) {
            return failure();
        }
    }

    /**
     * Not synchronized, and skips guard: it does not wait for a call holding the lock, and its
     * cancellations reach running work at that work's next check.
     */
    @JavascriptInterface
    public String close(String nonce) {
        if (nonce == null || !nonce.equals(this.nonce)) return failure();
        retireLater();
        return "{\"closed\":true}";
    }

    /**
     * A finished repair retires as completed directly; otherwise extraction must exist and every
     * cached member is re-hashed before the download is retired as completed rather than
     * cancelled.
     */
    @JavascriptInterface
    public synchronized String finish(String nonce) {
        try {
            guard(nonce);
            if (repaired && id == null && zip == null) retireLater(true);
            else {
                if (id == null || !nonce.equals(this.nonce) || zip == null) throw new IOException();
                NativeDownloads.archiveFile(id, generation);
                for (VerifiedMember verified : verifiedMembers.values()) verified.verify(extraction);
                extraction.check();
                guard(nonce);
                retireLater(true);
            }
            return "{\"closed\":true}";
        } catch (Exception error) {
            return failure();
        }
    }

    private void retireLater() {
        retireLater(false);
    }

    /**
     * Closing and cancelling happen at once on the calling thread; dispose is queued only when a
     * download or extraction exists and none is queued yet. If the queue is full, the flag is
     * reset and nothing is cleaned up until another retire succeeds.
     */
    private void retireLater(boolean completed) {
        closed = true;
        extraction.markCancelled();
        NativeDownloads.cancelSelection(selection);
        if (id == null && zip == null) return;
        if (!retirementQueued.compareAndSet(false, true)) return;
        try {
            cleanup.execute(new Runnable() {
                @Override public void run() {
                    dispose(completed);
                }
            });
        } catch (RejectedExecutionException error) {
            retirementQueued.set(false);
        }
    }

    private synchronized void dispose() {
        dispose(false);
    }

    /**
     * Synchronized, so it waits for any running bridge call to return; failures are ignored so the
     * fields are always cleared. Completed keeps the download via retireCompleted, otherwise it is
     * cancelled and released.
     */
    private synchronized void dispose(boolean completed) {
        closed = true;
        extraction.markCancelled();
        if (zip != null) try {
            zip.retire();
        } catch (IOException ignored) {
        }
        if (id != null) try {
            if (completed) NativeDownloads.retireCompleted(id, generation);
            else {
                NativeDownloads.cancel(id, generation);
                NativeDownloads.release(id, generation);
            }
        } catch (Exception ignored) {
        }
        id = null;
        zip = null;
        verifiedMembers.clear();
    }

    /**
     * Accepts only Integer or Long values that are zero or more, so a Double or a String in the
     * index is rejected.
     */
    private static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException("ZIP integer required");
        long result = ((Number) value).longValue();
        if (result < 0) throw new IOException("ZIP integer bounds");
        return result;
    }
}
