/*
 * Runs native download jobs against the shared local server. One test does a verified download of
 * the 150 000-byte archive and reads it back in 64 KiB slices. One cancels a job and then releases
 * it. One starts a job whose index was edited so a chunk hash cannot match. Each test uses its own
 * job number (7, 8, 9) on every call for that job.
 */
package io.topg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Before
    public void host() throws Exception {
        // Builds a fresh activity for this test and re-initializes the proxy; the server itself is
        // created only on the first call in the run.
        Host.activity();
    }

    /** The index the origin publishes for an archive, as the host reads it off the catalog. */
    static String index(String path) throws Exception {
        JSONObject catalog = new JSONObject(new String(Host.get(Host.ORIGIN + "/downloads/v1/catalog.json"), UTF_8));
        // indexPath in the catalog is origin-relative, so it is appended to ORIGIN rather than
        // fetched as is.
        String indexPath = catalog.getJSONObject("archives").getJSONObject(path).getString("indexPath");
        return new String(Host.get(Host.ORIGIN + indexPath), UTF_8);
    }

    @Test
    public void downloadVerifiesAndReadsTheArchive() throws Exception {
        String index = index(Host.LUA);
        String id = NativeDownloads.start(index, Host.sha(index.getBytes(UTF_8)), 7);
        JSONObject status = Host.await(() -> NativeDownloads.status(id, 7), "complete");
        assertEquals("complete", status.getString("state"));
        assertEquals("150000", status.getString("verifiedBytes"));
        assertEquals("150000", status.getString("totalBytes"));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Offsets 0, 65536 and 131072, the last slice being 150000 - 131072 = 18928 bytes.
        for (int offset = 0; offset < 150_000; offset += 65536)
            read.write(Base64.getDecoder().decode(NativeDownloads.readArchive(id, 7, offset,
                    Math.min(65536, 150_000 - offset))));
        assertArrayEquals(Host.ARCHIVE, read.toByteArray());
        NativeDownloads.release(id, 7);
        try {
            // The index is unchanged but the hash is of "{}", so start must reject the pair with
            // IllegalArgumentException.
            NativeDownloads.start(index, Host.sha("{}".getBytes(UTF_8)), 7);
            fail("a manifest hash of other text was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cancelledJobKeepsNoArchiveAndReleasedJobIsForgotten() throws Exception {
        String index = index(Host.LUA);
        String id = NativeDownloads.start(index, Host.sha(index.getBytes(UTF_8)), 8);
        // Cancelled straight after start, so the job has no complete archive and the read below
        // must throw IOException.
        NativeDownloads.cancel(id, 8);
        assertEquals("cancelled", Host.await(() -> NativeDownloads.status(id, 8), "cancelled").getString("state"));
        try {
            NativeDownloads.readArchive(id, 8, 0, 1);
            fail("a cancelled job was read");
        } catch (IOException expected) {
        }
        // After release the id is unknown, so status throws IllegalStateException instead of
        // reporting a state.
        NativeDownloads.release(id, 8);
        try {
            NativeDownloads.status(id, 8);
            fail("a released job still reports");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void chunkNotMatchingItsHashFailsTheJob() throws Exception {
        JSONObject index = new JSONObject(index(Host.SPARE));
        // Chunk 1's hash is replaced with the hash of zero bytes, and the manifest hash is
        // recomputed over the edited text. start therefore accepts it, and the failure can only
        // come from chunk verification.
        index.getJSONArray("chunks").put(1, Host.sha(new byte[0]));
        String text = index.toString();
        String id = NativeDownloads.start(text, Host.sha(text.getBytes(UTF_8)), 9);
        assertEquals("failed", Host.await(() -> NativeDownloads.status(id, 9), "failed").getString("state"));
        NativeDownloads.release(id, 9);
    }
}
