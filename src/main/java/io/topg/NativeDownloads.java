/*
 * Runs verified archive downloads through one lazily created RangeDownloader and tracks each as a
 * Job under a serial id, checked against a caller-supplied generation. Callers either pass an
 * index JSON with its SHA-256, or name a catalog path. In the second case the index is fetched
 * through the catalog, cross-checked, and memoized per cancel token in a Selection; repair members
 * get a single-file index built here. Jobs run on a small coordinator pool and expose status,
 * ranged reads, streaming and the finished file until release. Release cancels the job, drops it
 * and trims the on-disk cache. The shared static maps are touched under the class monitor, and
 * per-job results under the job's own monitor.
 */
package io.topg;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeDownloads {
	/**
	 * Set once by initialize; while it is null, trimCache does nothing.
	 */
	private static RangeDownloader engine;
	/**
	 * A catalog fetched for a lua.zip or resources.zip path is kept for fifteen seconds, so the
	 * sibling archive's resolve can reuse it instead of fetching again.
	 */
	private static String pairedSiblingPath;
	private static String pairedCatalogRaw;
	private static long pairedCatalogExpiresAt;
	private static final AtomicLong serial = new AtomicLong();
	private static final Map<String, Job> jobs = new HashMap<>();
	/**
	 * Keyed by cancel token, weakly, so an entry can disappear once its token is no longer
	 * referenced elsewhere; selectedIndex caps it at 32 live entries.
	 */
	private static final Map<RangeDownloader.Cancel, Selection> sceneSelections = new WeakHashMap<>();
	/**
	 * Access-ordered map with eldest-entry removal, so it acts as an LRU of index JSON keyed by
	 * index SHA-256.
	 */
	private static final Map<String, String> cachedIndexes = new LinkedHashMap<String, String>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
			// Evicts the least recently accessed entry once the 65th is inserted.
			return size() > 64;
		}
	};
	/**
	 * Byte and entry budgets handed to the engine's cache trim.
	 */
	private static final long CACHE_BYTES = 512L * 1024L * 1024L;
	private static final int CACHE_ENTRIES = 8;
	/**
	 * A single daemon thread runs the token cancel() calls, so cancelSelection does not wait on
	 * them; a full queue of 32 raises RejectedExecutionException through AbortPolicy.
	 */
	private static final ExecutorService cancellations = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(32), new ThreadFactory() {
				@Override public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "topg-content-cancel");
					thread.setDaemon(true);
					return thread;
				}
			}, new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Two running plus fourteen queued coordinators gives sixteen, the same number as the job cap
	 * in start; any overflow is rejected rather than blocking the caller.
	 */
	private static final ExecutorService coordinators = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(14), new ThreadFactory() {
				@Override public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "topg-content-queue");
					thread.setDaemon(true);
					return thread;
				}
			}, new ThreadPoolExecutor.AbortPolicy());

	private NativeDownloads() {
	}

	/**
	 * Idempotent. The canonical files directory is used as is only when it is already
	 * <topg-runtime-v1>/<namespace>; otherwise RuntimeRoute chooses a scoped directory. Content is
	 * stored under content-v1 there.
	 */
	public static synchronized void initialize(Activity activity) throws Exception {
		if (engine != null) {
			return;
		}
		RuntimeRoute.initialize(activity);
		File files = activity.getFilesDir().getCanonicalFile();
		if (!files.getName().equals(RuntimeRoute.namespace()) ||
				files.getParentFile() == null || !files.getParentFile().getName().equals("topg-runtime-v1")) {
			files = RuntimeRoute.scopedFiles(files);
		}
		engine = new RangeDownloader(new URI(RuntimeRoute.origin()), new File(files, "content-v1"));
		trimCache();
	}

	/**
	 * Used when nothing called initialize: it reads UnityPlayer.currentActivity by reflection and
	 * initializes from that activity.
	 */
	private static synchronized RangeDownloader engine() throws Exception {
		if (engine == null) {
			Class<?> unity = Class.forName("com.unity3d.player.UnityPlayer");
			Activity activity = (Activity) unity.getField("currentActivity").get(null);
			initialize(activity);
		}
		return engine;
	}

	/**
	 * Lowercase hex of the SHA-256, 64 characters; masking with 0xff makes byte -1 print as "ff"
	 * rather than a sign-extended value.
	 */
	private static String sha(byte[] value) throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte entry : MessageDigest.getInstance("SHA-256").digest(value)) {
			out.append(String.format(Locale.US, "%02x", entry & 0xff));
		}
		return out.toString();
	}

	public static String start(String indexJSON, String manifestHash, long generation) throws Exception {
		return start(indexJSON, manifestHash, generation, new RangeDownloader.Cancel());
	}

	/**
	 * The index must be at most 1048576 chars, the generation at least 1, and the hash must be
	 * lowercase hex equal to the index's own UTF-8 SHA-256.
	 */
	private static String start(String indexJSON, String manifestHash, long generation,
			RangeDownloader.Cancel cancel) throws Exception {
		if (indexJSON == null || indexJSON.length() > 1048576 || generation < 1 ||
				manifestHash == null || !manifestHash.matches("[0-9a-f]{64}") ||
				!sha(indexJSON.getBytes("UTF-8")).equals(manifestHash)) {
			throw new IllegalArgumentException("unselected download manifest");
		}
		cancel.check();
		JSONObject index = new JSONObject(indexJSON);
		if (integer(index, "schemaVersion") != 1) {
			throw new IllegalArgumentException("download index version");
		}
		JSONArray array = index.getJSONArray("chunks");
		List<String> chunks = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			chunks.add(array.getString(i));
		}
		// chunkBytes is bounded here because Artifact takes it as an int.
		long chunkBytes = integer(index, "chunkBytes");
		if (chunkBytes > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("download chunk limit");
		}
		final RangeDownloader.Artifact artifact = new RangeDownloader.Artifact(
				index.getString("path"), index.getString("sha256"), integer(index, "bytes"),
				(int) chunkBytes, chunks);
		final RangeDownloader transport = engine();
		final Job job = new Job(generation, manifestHash, cancel);
		// total is ignored here; job.total comes from the artifact's declared bytes.
		final RangeDownloader.Progress progress = new RangeDownloader.Progress() {
			@Override public void update(long verified, long total, long wire) {
				job.verified = verified;
				job.wire = wire;
			}
		};
		job.total = artifact.bytes;
		job.artifact = artifact;
		final String id = Long.toString(serial.incrementAndGet());
		// The token check and the 16-job cap happen under the class lock. The cap counts every job
		// not yet released, including finished ones.
		synchronized (NativeDownloads.class) {
			cancel.check();
			if (jobs.size() >= 16) {
				throw new IllegalStateException("content queue exhausted");
			}
			jobs.put(id, job);
		}
		job.indexJSON = indexJSON;
		job.completion = new FutureTask<>(new Callable<File>() {
			@Override public File call() throws Exception {
				long started = System.nanoTime();
				job.state = "downloading";
				try {
					File value = transport.download(artifact, progress, job.cancel);
					// Holds the job monitor, as cancel() does. Either cancel ran first and the
					// state becomes cancelled, or it runs afterwards and clears the file.
					synchronized (job) {
						if (job.cancel.isCancelled()) {
							job.state = "cancelled";
						} else {
							job.file = value;
							job.state = "complete";
						}
					}
					job.cancel.check();
					Log.i("TOPGDownloads", "verified path=" + artifact.path + " bytes=" + artifact.bytes +
							" wireBytes=" + job.wire + " rangeRequests=" + artifact.rangeRequests.get() +
							" peakRanges=" + artifact.peakRanges.get() + " globalPeakRanges=" +
							transport.peakRanges() + " milliseconds=" +
							TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
					return value;
				} catch (Exception failure) {
					// Whether the failure counts as cancelled or failed depends on the token's
					// state at that moment.
					job.state = job.cancel.isCancelled() ? "cancelled" : "failed";
					throw failure;
				} finally {
					// The cache is trimmed after every run, whether it succeeded or failed.
					trimCache();
				}
			}
		});
		try {
			coordinators.execute(job.completion);
		} catch (RejectedExecutionException rejected) {
			synchronized (NativeDownloads.class) {
				jobs.remove(id);
			}
			throw new IllegalStateException("content queue exhausted");
		}
		return id;
	}

	static String startSelected(String path, long generation) throws Exception {
		return startSelected(path, generation, new RangeDownloader.Cancel());
	}

	/**
	 * The index hash is computed locally from the resolved index, so start's hash check always
	 * passes for it.
	 */
	static String startSelected(String path, long generation, RangeDownloader.Cancel cancel) throws Exception {
		String index = selectedIndex(path, cancel);
		cancel.check();
		return start(index, sha(index.getBytes("UTF-8")), generation, cancel);
	}

	/**
	 * Swaps the file name between lua.zip and resources.zip under the fixed prefix, so
	 * ".../x/lua.zip" gives ".../x/resources.zip". Any other path gives null.
	 */
	private static String siblingArchivePath(String path) {
		final String prefix = "/Phone/AssetBundle/Android5.0/";
		if (path == null || !path.startsWith(prefix)) {
			return null;
		}
		if (path.endsWith("/lua.zip")) {
			return path.substring(0, path.length() - "/lua.zip".length()) + "/resources.zip";
		}
		if (path.endsWith("/resources.zip")) {
			return path.substring(0, path.length() - "/resources.zip".length()) + "/lua.zip";
		}
		return null;
	}

	/**
	 * One Selection per token. The first path fixes it, and a later call with another path, or a
	 * null path, is refused. The index is resolved once under the selection monitor, so concurrent
	 * callers share one fetch.
	 */
	private static String selectedIndex(final String path, final RangeDownloader.Cancel cancel) throws Exception {
		if (cancel == null) {
			throw new IOException("invalid content scene");
		}
		cancel.check();
		Selection selection;
		synchronized (NativeDownloads.class) {
			selection = sceneSelections.get(cancel);
			if (selection == null) {
				if (sceneSelections.size() >= 32) {
					throw new IOException("content selection queue exhausted");
				}
				selection = new Selection(path);
				sceneSelections.put(cancel, selection);
			}
			if (path == null || !path.equals(selection.path)) {
				throw new IOException("content scene selection changed");
			}
		}
		synchronized (selection) {
			cancel.check();
			if (selection.verifiedIndex == null) {
				selection.verifiedIndex = resolveSelectedIndex(path, cancel);
			}
			cancel.check();
			return selection.verifiedIndex;
		}
	}

	private static String resolveSelectedIndex(String path, RangeDownloader.Cancel cancel) throws Exception {
		cancel.check();
		RangeDownloader transport = engine();
		String raw = null;
		long now = System.nanoTime();
		// Take-and-clear: any resolve consumes the saved pair whether or not it matches, so one
		// fetched catalog serves at most two archives.
		synchronized (NativeDownloads.class) {
			if (path != null && path.equals(pairedSiblingPath) && pairedCatalogRaw != null &&
					now < pairedCatalogExpiresAt) {
				raw = pairedCatalogRaw;
			}
			pairedSiblingPath = null;
			pairedCatalogRaw = null;
			pairedCatalogExpiresAt = 0;
		}
		if (raw == null) {
			// The catalog is fetched with no expected hash; the index below is fetched with
			// indexSha as its expected hash.
			raw = new String(transport.metadata("/downloads/v1/catalog.json", null, cancel), "UTF-8");
			String sibling = siblingArchivePath(path);
			if (sibling != null) {
				synchronized (NativeDownloads.class) {
					pairedSiblingPath = sibling;
					pairedCatalogRaw = raw;
					pairedCatalogExpiresAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
				}
			}
		}
		JSONObject catalog = new JSONObject(raw);
		if (integer(catalog, "schemaVersion") != 1) {
			throw new IOException("download catalog version");
		}
		JSONObject archives = catalog.getJSONObject("archives");
		// Between 1 and 4096 archives, and the requested path must be one of them.
		if (archives.length() < 1 || archives.length() > 4096 || !archives.has(path)) {
			throw new IOException("archive not selected");
		}
		JSONObject selected = archives.getJSONObject(path);
		String indexSha = selected.getString("indexSha256");
		String archiveSha = selected.getString("archiveSha256");
		// The catalog's indexPath must equal the path derived from indexSha, and both hashes must
		// be lowercase hex.
		String indexPath = "/downloads/v1/" + indexSha + ".json";
		if (!indexSha.matches("[a-f0-9]{64}") || !archiveSha.matches("[a-f0-9]{64}") ||
				!indexPath.equals(selected.getString("indexPath"))) {
			throw new IOException("download selection identity");
		}
		String index;
		synchronized (NativeDownloads.class) {
			index = cachedIndexes.get(indexSha);
		}
		// A cached index is rehashed before reuse; on mismatch it is fetched again and replaces
		// the entry.
		if (index == null || !sha(index.getBytes("UTF-8")).equals(indexSha)) {
			index = new String(transport.metadata(indexPath, indexSha, cancel), "UTF-8");
			synchronized (NativeDownloads.class) {
				cachedIndexes.put(indexSha, index);
			}
		}
		JSONObject indexObject = new JSONObject(index);
		// The index must agree with the catalog entry on path, archive hash and byte count.
		if (integer(indexObject, "schemaVersion") != 1 ||
				!path.equals(indexObject.getString("path")) ||
				!archiveSha.equals(indexObject.getString("sha256")) ||
				integer(selected, "bytes") != integer(indexObject, "bytes")) {
			throw new IOException("archive selection changed");
		}
		cancel.check();
		return index;
	}

	/**
	 * The member must use only [A-Za-z0-9_./-], must not start with a slash or contain /../ or
	 * /./, and must not be manifest.json.
	 */
	static String startSelectedMember(String path, String gameKey, String manifestSha, String member,
			long generation, RangeDownloader.Cancel cancel) throws Exception {
		if (member == null || !member.matches("[A-Za-z0-9_./-]+") || member.startsWith("/") ||
				member.contains("/../") || member.contains("/./") || member.equals("manifest.json")) {
			throw new IOException("unselected repair member");
		}
		JSONObject index = new JSONObject(selectedIndex(path, cancel));
		// The resolved index must belong to the same game key and manifest hash that the caller
		// expects.
		if (!gameKey.equals(index.getString("gameKey")) || !manifestSha.equals(index.getString("manifestSha256"))) {
			throw new IOException("repair pack changed");
		}
		JSONArray elements = index.getJSONArray("members");
		if (elements.length() < 1 || elements.length() > 20001) {
			throw new IOException("repair member limit");
		}
		JSONObject selected = null;
		// The whole list is scanned instead of stopping at the first match, so duplicate entries
		// are refused.
		for (int i = 0; i < elements.length(); i++) {
			if (member.equals(elements.getJSONObject(i).getString("path"))) {
				if (selected != null) {
					throw new IOException("duplicate repair member");
				}
				selected = elements.getJSONObject(i);
			}
		}
		if (selected == null) {
			throw new IOException("repair member absent");
		}
		long bytes = integer(selected, "bytes");
		String sha = selected.getString("sha256");
		if (bytes < 1 || bytes > 16777216 || !sha.matches("[a-f0-9]{64}")) {
			throw new IOException("repair body limit");
		}
		// Bodies up to 1 MiB are one chunk whose hash is the body hash. Larger ones, for example
		// 3000000 bytes, need decodedChunks with decodedChunkBytes of exactly 1048576.
		JSONArray chunks = bytes <= 1048576 ? new JSONArray().put(sha) : selected.getJSONArray("decodedChunks");
		if (bytes > 1048576 && integer(selected, "decodedChunkBytes") != 1048576) {
			throw new IOException("repair chunk identity");
		}
		// Replaces the trailing "game.zip" with the member, so ".../pack/game.zip" plus
		// "data/a.bin" gives ".../pack/data/a.bin".
		String archive = path.substring(0, path.length() - "game.zip".length()) + member;
		JSONObject chunkIndex = new JSONObject().put("schemaVersion", 1).put("path", archive)
				.put("sha256", sha).put("bytes", bytes).put("chunkBytes", 1048576).put("chunks", chunks);
		// The job runs under its own token, so releasing it leaves the caller's selection usable for
		// another member. The selection keeps that token, so cancelling the selection stops the job.
		RangeDownloader.Cancel job = new RangeDownloader.Cancel();
		synchronized (NativeDownloads.class) {
			cancel.check();
			sceneSelections.get(cancel).members.add(job);
		}
		return start(chunkIndex.toString(), sha(chunkIndex.toString().getBytes("UTF-8")), generation,
				job);
	}

	/**
	 * These accessors reject an unknown id or a generation mismatch through job().
	 */
	static long archiveBytes(String id, long generation) {
		return job(id, generation).artifact.bytes;
	}

	static String archiveHash(String id, long generation) {
		return job(id, generation).artifact.sha256;
	}

	static String archiveIndex(String id, long generation) {
		return job(id, generation).indexJSON;
	}

	/**
	 * Returns the file only after a verified completion.
	 */
	static File archiveFile(String id, long generation) throws IOException {
		Job found = job(id, generation);
		if (!found.state.equals("complete") || found.file == null) {
			throw new IOException("archive not verified");
		}
		return found.file;
	}

	/**
	 * Passes the artifact, start offset, the job's completion future and its token to the engine.
	 */
	static void stream(String id, long generation, long from, OutputStream output) throws Exception {
		Job found = job(id, generation);
		engine().copyVerified(found.artifact, from, output, found.completion, found.cancel);
	}

	static void legacyNative(String path, long offset, RangeDownloader.Cancel cancel,
			RangeDownloader.LegacyHeaders headers, OutputStream output) throws Exception {
		engine().legacyNative(path, offset, cancel, headers, output);
	}

	/**
	 * Accepts only JSON Integer or Long values that are zero or more; 1.0, "5" and -1 are all
	 * refused.
	 */
	private static long integer(JSONObject object, String key) throws JSONException {
		Object value = object.get(key);
		if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new IllegalArgumentException("download integer required");
		}
		long result = ((Number) value).longValue();
		if (result < 0) {
			throw new IllegalArgumentException("download integer required");
		}
		return result;
	}

	/**
	 * A missing id or a different generation both count as stale.
	 */
	private static synchronized Job job(String id, long generation) {
		Job found = jobs.get(id);
		if (found == null || found.generation != generation) {
			throw new IllegalStateException("stale content scene");
		}
		return found;
	}

	/**
	 * The token is marked cancelled synchronously first. Repair-member tokens of its selection are
	 * then cancelled recursively. The possibly slow cancel() runs on the cancellation thread.
	 */
	static void cancelSelection(final RangeDownloader.Cancel value) {
		value.markCancelled();
		Selection selection;
		synchronized (NativeDownloads.class) {
			selection = sceneSelections.remove(value);
		}
		if (selection != null) for (RangeDownloader.Cancel member : selection.members) cancelSelection(member);
		try {
			cancellations.execute(new Runnable() {
				@Override public void run() { value.cancel(); }
			});
		} catch (RejectedExecutionException ignored) {
			// Cancellation queue is full; the token is already marked cancelled.
		}
	}

	private static void disconnect(Job job) {
		cancelSelection(job.cancel);
	}

	/**
	 * Numbers are sent as strings, and archivePath appears only for a completed job.
	 */
	public static String status(String id, long generation) throws JSONException {
		Job job = job(id, generation);
		JSONObject value = new JSONObject();
		value.put("id", id);
		value.put("generation", Long.toString(generation));
		value.put("state", job.state);
		value.put("verifiedBytes", Long.toString(job.verified));
		value.put("totalBytes", Long.toString(job.total));
		value.put("wireBytes", Long.toString(job.wire));
		value.put("manifestSha256", job.manifestHash);
		if (job.file != null && job.state.equals("complete")) {
			value.put("archivePath", job.file.getAbsolutePath());
		}
		return value.toString();
	}

	/**
	 * The job stays in the map, so status keeps reporting cancelled until release.
	 */
	public static void cancel(String id, long generation) {
		Job job = job(id, generation);
		synchronized (job) {
			job.cancel.markCancelled();
			job.file = null;
			job.state = "cancelled";
		}
		disconnect(job);
	}

	/**
	 * Removes the job before trimming, so its archive no longer counts as active.
	 */
	public static synchronized void release(String id, long generation) {
		Job job = job(id, generation);
		job.cancel.markCancelled();
		jobs.remove(id);
		disconnect(job);
		trimCache();
	}

	/**
	 * Hashes of every job still in the map are passed as active.
	 */
	private static synchronized void trimCache() {
		if (engine == null) {
			return;
		}
		Set<String> active = new HashSet<>();
		for (Job job : jobs.values()) {
			active.add(job.artifact.sha256);
		}
		try {
			engine.trimCache(CACHE_BYTES, CACHE_ENTRIES, active);
		} catch (IOException failure) {
			Log.w("TOPGDownloads", "archive cache retirement deferred");
		}
	}

	/**
	 * The completion state is read before release. The file is discarded only if the job had
	 * completed and no remaining job shares its hash.
	 */
	static synchronized void retireCompleted(String id, long generation) throws Exception {
		Job job = job(id, generation);
		boolean complete = job.state.equals("complete");
		String hash = job.artifact.sha256;
		release(id, generation);
		if (!complete) {
			return;
		}
		for (Job remaining : jobs.values()) {
			if (remaining.artifact.sha256.equals(hash)) {
				return;
			}
		}
		engine().discard(hash);
	}

	/**
	 * Returns at most 64 KiB as unwrapped Base64. The offset check keeps the whole range inside
	 * the file: with a 100-byte file, offset 90 and length 20 fail because 90 > 80.
	 */
	public static String readArchive(String id, long generation, long offset, int length) throws IOException {
		Job job = job(id, generation);
		if (offset < 0 || length < 1 || length > 65536) {
			throw new IOException("archive bridge limit");
		}
		// Holds the job monitor, so cancel cannot clear the file during the read.
		synchronized (job) {
			if (job.file == null || !job.state.equals("complete") || offset > job.file.length() - length) {
				throw new IOException("archive bridge unavailable");
			}
			byte[] value = new byte[length];
			try (RandomAccessFile input = new RandomAccessFile(job.file, "r")) {
				input.seek(offset);
				input.readFully(value);
			}
			return Base64.encodeToString(value, Base64.NO_WRAP);
		}
	}

	/**
	 * Progress, state and file are volatile because the coordinator thread writes them and status
	 * reads them without a lock.
	 */
	private static final class Job {
		final long generation;
		final String manifestHash;
		final RangeDownloader.Cancel cancel;
		volatile File file;
		volatile long verified, total, wire;
		volatile String state = "queued";
		RangeDownloader.Artifact artifact;
		FutureTask<File> completion;
		String indexJSON;

		Job(long generation, String hash, RangeDownloader.Cancel cancel) {
			this.generation = generation;
			this.manifestHash = hash;
			this.cancel = cancel;
		}
	}

	/**
	 * Holds the verified index for one token, plus the tokens of repair jobs started under it, so
	 * cancelling the selection reaches them.
	 */
	private static final class Selection {
		final String path;
		final List<RangeDownloader.Cancel> members = new ArrayList<>();
		String verifiedIndex;

		Selection(String path) {
			this.path = path;
		}
	}
}
