/*
 * Loads the install page into a WebView with the bridge attached, takes the bridge from the
 * Robolectric shadow and calls it as the page's script would. The tests cover a full install of
 * the two-member game.zip, a repair of one member and the page fence. The fence accepts calls only
 * while the page and its fragment's game, pin and 32-hex nonce match. Refused calls answer the
 * fixed ERROR string.
 */
package io.topg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the install page's JavaScript against the bridge the plug-in puts on it. */
@RunWith(RobolectricTestRunner.class)
public class WebInstallTest {
    private static final String NONCE = "0123456789abcdef0123456789abcdef";
    private static final String PAGE = Host.ORIGIN + "/web-games/install.html#";
    private static final String SELECTION = "game=" + Host.GAME + "&pin=" + Host.PIN + "&nonce=" + NONCE;
    private static final String ERROR = "{\"error\":\"Verified native installation unavailable\"}";
    /** The bridge holds its view weakly; the page keeps it. */
    private WebView view;

    /**
     * The view is kept in a field so it stays reachable while the bridge holds it weakly. attach
     * runs before loadUrl so the bridge is in place for the page.
     */
    private NativeWebDownloads page(String fragment) throws Exception {
        view = new WebView(Host.activity());
        NativeWebDownloads.attach(view);
        view.loadUrl(PAGE + fragment);
        return (NativeWebDownloads) shadowOf(view).getJavascriptInterface("TOPGNativeDownloads");
    }

    private static byte[] data(String read) throws Exception {
        return Base64.getDecoder().decode(new JSONObject(read).getString("data"));
    }

    @Test
    public void installDownloadsVerifiesAndReadsEveryMember() throws Exception {
        NativeWebDownloads bridge = page(SELECTION);
        // The bridge reports 64 KiB as its read limit, the slice size the other readers use.
        assertTrue(bridge.capabilities().contains("\"bridgeBytes\":65536"));
        assertTrue(new JSONObject(bridge.open(Host.GAME, Host.PIN, NONCE)).has("id"));
        assertEquals("complete", Host.await(() -> bridge.status(NONCE), "complete").getString("state"));
        JSONArray members = new JSONObject(bridge.index(NONCE)).getJSONArray("members");
        assertEquals(2, members.length());
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            byte[] expected = member.getString("path").equals("manifest.json") ? Host.MANIFEST : Host.SCRIPT;
            // Both members fit in one read from offset "0": the manifest is 16 bytes and the
            // script 500 × 14 = 7000 bytes.
            assertArrayEquals(expected, data(bridge.read(NONCE, member.getInt("member"), "0", expected.length)));
        }
        assertEquals("{\"closed\":true}", bridge.finish(NONCE));
        // After finish the nonce is closed, so status falls back to ERROR.
        assertEquals(ERROR, bridge.status(NONCE));
    }

    @Test
    public void repairFetchesOneMemberDecoded() throws Exception {
        NativeWebDownloads bridge = page(SELECTION);
        bridge.capabilities();
        assertFalse(bridge.repair(NONCE, "main.js").equals(ERROR));
        assertEquals("complete", Host.await(() -> bridge.status(NONCE), "complete").getString("state"));
        assertArrayEquals(Host.SCRIPT, data(bridge.readRepair(NONCE, "0", Host.SCRIPT.length)));
        assertEquals("{\"repaired\":true}", bridge.repaired(NONCE));
        assertEquals("{\"closed\":true}", bridge.finish(NONCE));

        // Cancelling the selection stops the member download started under it.
        RangeDownloader.Cancel scene = new RangeDownloader.Cancel();
        // The member job is started under the Cancel object, so cancelSelection on that object
        // must drive the job to "cancelled".
        String id = NativeDownloads.startSelectedMember("/web-games/" + Host.GAME + "/" + Host.PIN + "/game.zip",
                Host.GAME, Host.PIN, "main.js", 1, scene);
        NativeDownloads.cancelSelection(scene);
        assertEquals("cancelled", Host.await(() -> NativeDownloads.status(id, 1), "cancelled").getString("state"));
        NativeDownloads.release(id, 1);
    }

    @Test
    public void pageFenceRefusesForeignPagesAndNoncesUntilClosed() throws Exception {
        // A progress fragment is refused on a page never opened with the selection, and so is
        // another page. The install page with the selection is accepted, but a changed nonce is
        // refused for both calls and close. Once the real selection has been seen, the progress
        // fragment is accepted, until close with the real nonce refuses all later calls.
        NativeWebDownloads bridge = page("topg-progress?" + SELECTION + "&value=42");
        assertEquals(ERROR, bridge.capabilities());
        view.loadUrl(Host.ORIGIN + "/web-games/other.html#" + SELECTION);
        assertEquals(ERROR, bridge.capabilities());
        view.loadUrl(PAGE + SELECTION);
        assertFalse(bridge.capabilities().equals(ERROR));
        view.loadUrl(PAGE + SELECTION.replace(NONCE, "f" + NONCE.substring(1)));
        assertEquals(ERROR, bridge.capabilities());
        assertEquals(ERROR, bridge.close("f" + NONCE.substring(1)));
        view.loadUrl(PAGE + "topg-progress?" + SELECTION + "&value=42");
        assertFalse(bridge.capabilities().equals(ERROR));
        assertEquals("{\"closed\":true}", bridge.close(NONCE));
        assertEquals(ERROR, bridge.capabilities());
    }
}
