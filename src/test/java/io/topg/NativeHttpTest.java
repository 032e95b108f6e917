/*
 * Posts the same form to each of five /native/ routes, waiting up to 20 s for each response. It
 * expects "200", a newline and a JSON echo of the route and the decoded form. A route outside that
 * set must answer "0" and a newline straight after start, with no polling.
 */
package io.topg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHttpTest {
    @Test
    public void formPostAnswersStatusAndBodyAndForeignUrlsGetZero() throws Exception {
        Host.activity();
        for (String route : new String[] {"login", "logout", "message", "me", "status"}) {
            NativeHttp http = new NativeHttp();
            http.start(Host.ORIGIN + "/native/" + route, "account=ann&password=p%26w");
            for (long end = System.nanoTime() + 20_000_000_000L; http.response == null && System.nanoTime() < end; )
                Thread.sleep(10);
            assertTrue(http.response, http.response.startsWith("200\n"));
            // substring(4) drops the "200" status and its newline, leaving only the JSON body.
            JSONObject body = new JSONObject(http.response.substring(4));
            assertEquals(route, body.getString("route"));
            // The form was sent as p%26w, so getting p&w back shows it was decoded once.
            assertEquals("p&w", body.getJSONObject("form").getString("password"));
        }
        NativeHttp refused = new NativeHttp();
        refused.start(Host.ORIGIN + "/native/admin", "account=ann");
        assertEquals("0\n", refused.response);
    }
}
