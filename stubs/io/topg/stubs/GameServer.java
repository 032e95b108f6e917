// Stand-in for the game's server at RuntimeRoute's local origin, http://127.0.0.1:18084 (loopback
// only). It serves a content folder with Range, a strong ETag (the quoted sha256) and If-Match;
// publishes in memory the download catalog and the index of every .zip in it, and each member of a
// /web-games/<game>/<pin>/game.zip decoded (repair); and answers the /native/ form POSTs, checking
// nothing. Without a catalog, /downloads/v1/catalog.json is 404 (legacy pass-through).
package io.topg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer {
    public static final int PORT = 18084;
    private static final String CATALOG = "/downloads/v1/catalog.json";
    private static final Pattern GAME = Pattern.compile("/web-games/([a-z0-9_]+)/([a-f0-9]{64})/game\\.zip");
    private static final Pattern NATIVE = Pattern.compile("/native/(login|logout|message|me|status)");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,15})-([0-9]{0,15})");
    /** While false, the catalog answers 404 as on an origin that publishes none. */
    public volatile boolean catalog;
    private final File content;
    private final Map<String, byte[]> published = new ConcurrentHashMap<>();
    private final Map<String, String> fileTags = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newFixedThreadPool(8, r -> {
        Thread thread = new Thread(r, "game-server");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;

    public GameServer(File content, boolean catalog) throws Exception {
        this.content = content.getCanonicalFile();
        this.catalog = catalog;
        JSONObject archives = new JSONObject();
        List<Path> zips;
        try (Stream<Path> walk = Files.walk(this.content.toPath())) {
            zips = walk.filter(p -> p.toString().endsWith(".zip") && Files.isRegularFile(p)).sorted()
                    .collect(Collectors.toList());
        }
        for (Path zip : zips) {
            String path = "/" + this.content.toPath().relativize(zip).toString().replace(File.separatorChar, '/');
            byte[] bytes = Files.readAllBytes(zip);
            JSONObject index = chunked(path, bytes);
            Matcher game = GAME.matcher(path);
            if (game.matches()) describeGame(index, zip.toFile(), bytes, game);
            byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
            String indexSha = sha(indexBytes), indexPath = "/downloads/v1/" + indexSha + ".json";
            published.put(indexPath, indexBytes);
            archives.put(path, new JSONObject().put("indexSha256", indexSha).put("archiveSha256", sha(bytes))
                    .put("indexPath", indexPath).put("bytes", (long) bytes.length));
        }
        published.put(CATALOG, new JSONObject().put("schemaVersion", 1).put("archives", archives).toString()
                .getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 16);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** The index fields every download reads; chunks grow from 16 KiB until at most 8192 cover the file. */
    private static JSONObject chunked(String path, byte[] bytes) throws Exception {
        int chunkBytes = 16384;
        while ((bytes.length + chunkBytes - 1L) / chunkBytes > 8192 && chunkBytes < 1048576) chunkBytes *= 2;
        return new JSONObject().put("schemaVersion", 1).put("path", path).put("sha256", sha(bytes))
                .put("bytes", (long) bytes.length).put("chunkBytes", chunkBytes).put("chunks", chunks(bytes, chunkBytes));
    }

    private static JSONArray chunks(byte[] bytes, int chunkBytes) throws Exception {
        JSONArray chunks = new JSONArray();
        for (int at = 0; at < bytes.length; at += chunkBytes)
            chunks.put(sha(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + chunkBytes))));
        return chunks;
    }

    /** Adds what an install reads from the ZIP's central directory, and publishes each member decoded. */
    private void describeGame(JSONObject index, File file, byte[] zip, Matcher game) throws Exception {
        String folder = "/web-games/" + game.group(1) + "/" + game.group(2) + "/";
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int end = zip.length - 22, entries = b.getShort(end + 10) & 0xffff;
        long dirBytes = b.getInt(end + 12) & 0xffffffffL, dirOffset = b.getInt(end + 16) & 0xffffffffL, expanded = 0;
        JSONArray members = new JSONArray();
        try (ZipFile reader = new ZipFile(file)) {
            for (int i = 0, at = (int) dirOffset; i < entries; i++) {
                int names = b.getShort(at + 28) & 0xffff;
                String name = new String(zip, at + 46, names, StandardCharsets.UTF_8);
                byte[] decoded = reader.getInputStream(reader.getEntry(name)).readAllBytes();
                String mime = URLConnection.guessContentTypeFromName(name);
                JSONObject member = new JSONObject().put("path", name).put("sha256", sha(decoded))
                        .put("mime", mime == null ? "application/octet-stream" : mime)
                        .put("bytes", (long) decoded.length).put("compressedBytes", b.getInt(at + 20) & 0xffffffffL)
                        .put("localHeaderOffset", b.getInt(at + 42) & 0xffffffffL)
                        .put("crc32", b.getInt(at + 16) & 0xffffffffL).put("compression", b.getShort(at + 10) & 0xffff);
                if (decoded.length > 1048576)
                    member.put("decodedChunkBytes", 1048576).put("decodedChunks", chunks(decoded, 1048576));
                members.put(member);
                expanded += decoded.length;
                published.put(folder + name, decoded);
                at += 46 + names + (b.getShort(at + 30) & 0xffff) + (b.getShort(at + 32) & 0xffff);
            }
        }
        index.put("gameKey", game.group(1)).put("manifestSha256", game.group(2)).put("expandedBytes", expanded)
                .put("centralDirectory", new JSONObject().put("offset", dirOffset).put("bytes", dirBytes)
                        .put("sha256", sha(Arrays.copyOfRange(zip, (int) dirOffset, (int) (dirOffset + dirBytes))))
                        .put("entries", entries))
                .put("members", members);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher route = NATIVE.matcher(path);
            if (exchange.getRequestMethod().equals("POST") && route.matches()) {
                JSONObject form = new JSONObject();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] item = pair.split("=", 2);
                    if (!item[0].isEmpty()) form.put(URLDecoder.decode(item[0], "UTF-8"),
                            item.length > 1 ? URLDecoder.decode(item[1], "UTF-8") : "");
                }
                byte[] body = new JSONObject().put("route", route.group(1)).put("form", form).toString()
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (exchange.getRequestMethod().equals("GET")) {
                get(exchange, path);
            } else {
                // HEAD also gets 405 here, though HTTP expects a server to answer HEAD wherever it
                // answers GET.
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (Exception failure) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void get(HttpExchange exchange, String path) throws Exception {
        byte[] memory = path.equals(CATALOG) && !catalog ? null : published.get(path);
        File file = new File(content, path).getCanonicalFile();
        if (memory == null && (path.equals(CATALOG) || !file.getPath().startsWith(content.getPath() + File.separator)
                || !file.isFile())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long total = memory != null ? memory.length : file.length();
        String tag = "\"" + (memory != null ? sha(memory) : fileTag(file)) + "\"";
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        // This stub compares against one exact tag or *. HTTP lets If-Match carry a
        // comma-separated list of tags, which gets 412 here.
        if (ifMatch != null && !ifMatch.equals(tag) && !ifMatch.equals("*")) {
            exchange.sendResponseHeaders(412, -1);
            return;
        }
        long from = 0, to = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher bounds = RANGE.matcher(range);
            // Only one range with a start is accepted. HTTP also allows suffix ranges such as
            // bytes=-500 and lists of ranges, and both get 416 here.
            if (!bounds.matches() || Long.parseLong(bounds.group(1)) >= total || !bounds.group(2).isEmpty()
                    && Long.parseLong(bounds.group(2)) < Long.parseLong(bounds.group(1))) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = Long.parseLong(bounds.group(1));
            if (!bounds.group(2).isEmpty()) to = Math.min(to, Long.parseLong(bounds.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        exchange.getResponseHeaders().set("ETag", tag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long length = to - from + 1;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length > 0 ? length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (memory != null) {
                out.write(memory, (int) from, (int) length);
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(from);
                byte[] buffer = new byte[65536];
                for (long left = length; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
    }

    /** A file's tag is hashed once per size and modification time, so a changed file gets a new one. */
    private String fileTag(File file) throws Exception {
        String key = file.getPath() + "\n" + file.length() + "\n" + file.lastModified();
        String tag = fileTags.get(key);
        if (tag == null) fileTags.put(key, tag = sha(Files.readAllBytes(file.toPath())));
        return tag;
    }

    private static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }
}
