/*
 * Drives the plug-in the way the Unity host's C# would. It starts the game server over a content
 * folder, registers the keystore provider and launches the player activity with the local extra.
 * It then reads the origin's catalog and runs one job per archive entry: a native download plus a
 * proxied fetch for asset bundles, or a page-bridge install for game.zip paths. It ends with a
 * native login and a remembered-credentials round trip. Each job prints one line with the hashes
 * it saw, so they can be compared with the catalog or index by eye.
 */
package io.topg;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import io.topg.stubs.AndroidKeyStore;
import io.topg.stubs.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Plays the Unity host: what Unity's C# does with the plug-in, against the game server stand-in
 * over a content folder (-Dtopg.content, default example/content), on Robolectric's Android.
 * Run: mvn test -Dtest=UnityHostExample. It prints one line a job with what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheHost() throws Exception {
        // The content folder comes from the topg.content system property, falling back to
        // example/content relative to the working directory.
        GameServer server = new GameServer(new File(System.getProperty("topg.content", "example/content")), true);
        try {
            // The device's keystore, then Unity's start-up: its activity, launched in local mode.
            Security.addProvider(new AndroidKeyStore());
            Intent intent = new Intent().putExtra(RuntimeRoute.LOCAL_EXTRA, true);
            Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
            NativeArchiveProxy.initialize(activity);
            String origin = RuntimeRoute.origin();
            // The catalog's "archives" object is keyed by archive path, and each entry carries
            // indexPath (origin-relative) and archiveSha256, both used in download.
            JSONObject archives = new JSONObject(new String(Host.get(origin + "/downloads/v1/catalog.json"), UTF_8))
                    .getJSONObject("archives");
            for (Iterator<String> paths = archives.keys(); paths.hasNext(); ) {
                String path = paths.next();
                // Asset-bundle paths get both a native download and a proxied fetch, paths ending
                // in /game.zip go to the web install, and any other catalog entry is skipped.
                if (path.startsWith("/Phone/AssetBundle/")) {
                    download(origin, path, archives.getJSONObject(path));
                    proxy(origin, path);
                } else if (path.endsWith("/game.zip")) {
                    install(activity, origin, path);
                }
            }
            login(origin);
        } finally {
            server.stop();
        }
    }

    /**
     * The expected manifest hash is the SHA-256 of the exact index text, so a hash of any other
     * text is refused (see DownloadsTest). The trailing 1 is passed unchanged to every later call
     * on this job.
     */
    private static void download(String origin, String path, JSONObject entry) throws Exception {
        String index = new String(Host.get(origin + entry.getString("indexPath")), UTF_8);
        String id = NativeDownloads.start(index, Host.sha(index.getBytes(UTF_8)), 1);
        JSONObject status = Host.await(() -> NativeDownloads.status(id, 1), "complete");
        long total = Long.parseLong(status.getString("totalBytes"));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The loop does not run unless the awaited state is "complete", so a failed or timed-out
        // job prints read=0. For 150 000 bytes it reads slices of 65536, 65536 and 18928 bytes;
        // Math.min keeps each length within int.
        for (long offset = 0; offset < total && status.getString("state").equals("complete"); offset += 65536)
            read.write(Base64.getDecoder().decode(NativeDownloads.readArchive(id, 1, offset, (int) Math.min(65536, total - offset))));
        // Released only after the last read; DownloadsTest shows a released job's status then
        // throws IllegalStateException.
        NativeDownloads.release(id, 1);
        System.out.println("download " + path + ": state=" + status.getString("state") + " verifiedBytes="
                + status.getString("verifiedBytes") + " read=" + read.size() + " sha256=" + Host.sha(read.toByteArray())
                + " catalogSha256=" + entry.getString("archiveSha256"));
    }

    private static void proxy(String origin, String path) throws Exception {
        // Each rewrite gives a fresh single-use loopback URL; ProxyTest shows a second request on
        // the same token gets 503.
        String url = NativeArchiveProxy.rewrite(origin + path);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection throws on an error status here, so the printed status line is reached
        // only for a successful answer.
        byte[] body = connection.getInputStream().readAllBytes();
        System.out.println("proxy " + url + ": status=" + connection.getResponseCode() + " bytes=" + body.length
                + " sha256=" + Host.sha(body) + " etag=" + connection.getHeaderField("ETag"));
    }

    private static void install(Activity activity, String origin, String path) throws Exception {
        // For /web-games/cards/<pin>/game.zip the split gives "", web-games, cards, pin and
        // game.zip, so parts[2] is the game and parts[3] the pin. The nonce is the first 32 hex
        // characters of the path's hash.
        String[] parts = path.split("/");
        String game = parts[2], pin = parts[3], nonce = Host.sha(path.getBytes(UTF_8)).substring(0, 32);
        WebView view = new WebView(activity);
        // The bridge is attached before the page loads, the same order WebInstallTest uses, and is
        // then taken from the Robolectric shadow under its JavaScript name.
        NativeWebDownloads.attach(view);
        view.loadUrl(origin + "/web-games/install.html#game=" + game + "&pin=" + pin + "&nonce=" + nonce);
        NativeWebDownloads page = (NativeWebDownloads) Shadows.shadowOf(view).getJavascriptInterface("TOPGNativeDownloads");
        System.out.println("web " + path + ": capabilities=" + page.capabilities());
        System.out.println("web " + path + ": open=" + page.open(game, pin, nonce));
        System.out.println("web " + path + ": status=" + Host.await(() -> page.status(nonce), "complete"));
        // The index lists each member with its number, path, byte count and sha256; the reads
        // below compare against that hash.
        JSONArray members = new JSONObject(page.index(nonce)).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            for (long offset = 0; offset < member.getLong("bytes"); offset += 65536) {
                // The offset goes over the bridge as a decimal string. optString yields "" when an
                // answer has no data, so a refused read adds no bytes and shows up as a short size
                // rather than an exception.
                String answer = page.read(nonce, member.getInt("member"), Long.toString(offset),
                        (int) Math.min(65536, member.getLong("bytes") - offset));
                read.write(Base64.getDecoder().decode(new JSONObject(answer).optString("data")));
            }
            System.out.println("web member " + member.getString("path") + ": bytes=" + read.size() + " sha256="
                    + Host.sha(read.toByteArray()) + " indexSha256=" + member.getString("sha256"));
        }
        // finish closes the nonce; WebInstallTest shows later status calls on it answer the error
        // JSON.
        System.out.println("web " + path + ": finish=" + page.finish(nonce));
    }

    private static void login(String origin) throws Exception {
        // Credentials come from system properties with sample defaults, and both are URL-encoded,
        // so a value such as p&w arrives intact (see NativeHttpTest).
        String account = System.getProperty("topg.account", "sample"), password = System.getProperty("topg.password", "sample-pass");
        NativeHttp http = new NativeHttp();
        http.start(origin + "/native/login", "account=" + URLEncoder.encode(account, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        while (http.response == null) Thread.sleep(10);
        System.out.println("native login: response=" + http.response.replace("\n", " | "));
        // A fresh instance loads what was just saved, showing the round trip through storage
        // rather than through this object's fields.
        new SecureCredentials().save(account, password);
        SecureCredentials remembered = new SecureCredentials();
        System.out.println("remembered login: saved=" + remembered.saved + " account=" + remembered.account);
    }
}
