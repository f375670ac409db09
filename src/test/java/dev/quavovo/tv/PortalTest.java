/*
 * Drives the KostyKastPortal bridge and the /portal/ routes of PortalTransport against a portal
 * test server started as its own process by Pages.stub, whose first printed line is the portal
 * URL. One test runs the flow the page uses: save the connection, handshake for a token, list
 * channels with it, ask for a stream link and play it through /portal/play. The other checks that
 * bad URLs and MACs save nothing, and that missing settings, unknown routes, non-http streams, a
 * rejected token and an unreachable port give 404, 401 and 502.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: Portal settings reach the KostyKastPortal bridge, and the page's portal requests reach the Stalker portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static final String MAC = "00:1A:79:12:34:56";
    /**
     * Filled by Pages.stub with the server's first output line, the portal URL handed to connect.
     */
    private final String[] printed = new String[1];
    private Process portal;
    private WebView web;
    private PortalTransport bridge;

    @Before public void start() throws Exception {
        portal = Pages.stub("StalkerPortal", printed);
        web = Pages.web(Launcher.launch().get());
        // The bridge object is the PortalTransport itself, so its methods are called directly
        // instead of through reflection.
        bridge = (PortalTransport) shadowOf(web).getJavascriptInterface("KostyKastPortal");
    }

    @After public void stop() {
        // Each test starts its own server process, so each one is ended here.
        portal.destroy();
    }

    /**
     * Every load.php answer must be 200 JSON with its result under "js"; headers go to Pages.fetch
     * as name, value pairs.
     */
    private JSONObject api(String query, String... headers) throws Exception {
        WebResourceResponse response = Pages.fetch(web, "GET", Pages.DEMO + "/portal/load.php?" + query, headers);
        assertEquals(200, response.getStatusCode());
        assertEquals("application/json", response.getMimeType());
        return new JSONObject(Pages.text(response)).getJSONObject("js");
    }

    @Test public void channelsPlayThroughThePortal() throws Exception {
        assertEquals("", bridge.connect(printed[0], MAC));
        JSONObject saved = new JSONObject(bridge.connection());
        assertEquals(printed[0], saved.getString("url"));
        assertEquals(MAC, saved.getString("mac"));

        // The handshake hands out the token that later calls send as a Bearer Authorization
        // header, which serve copies onto its own request.
        String token = api("type=stb&action=handshake&token=&JsHttpRequest=1-xml").getString("token");
        JSONArray channels = api("type=itv&action=get_all_channels&JsHttpRequest=1-xml",
                "Authorization", "Bearer " + token).getJSONArray("data");
        assertEquals("KostyKast News", channels.getJSONObject(0).getString("name"));
        // The channel's cmd is encoded so all of its characters stay inside the one cmd query
        // parameter that serve forwards.
        String cmd = api("type=itv&action=create_link&cmd=" + Uri.encode(channels.getJSONObject(0).getString("cmd"))
                + "&JsHttpRequest=1-xml", "Authorization", "Bearer " + token).getString("cmd");
        // The link reply's cmd ends with the stream URL after its last space.
        String stream = cmd.substring(cmd.lastIndexOf(' ') + 1);

        // The stream URL travels encoded in ?url=; serve reads it back decoded and fetches it with
        // the set-top-box headers.
        WebResourceResponse video = Pages.fetch(web, "GET", Pages.DEMO + "/portal/play?url=" + Uri.encode(stream));
        assertEquals(200, video.getStatusCode());
        assertEquals("video/mp4", video.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/web/offline.mp4")), Pages.bytes(video));
    }

    @Test public void refusesWhatThePortalCannotUse() throws Exception {
        // Before any connect succeeds both saved values are empty, so serve answers 404 without
        // opening a connection.
        assertEquals(404, Pages.fetch(web, "GET", Pages.DEMO + "/portal/load.php?type=stb&action=handshake").getStatusCode());
        for (String url : new String[] {"", "ftp://portal.example/c/", "portal.example/c/"}) {
            assertNotEquals("", bridge.connect(url, MAC));
        }
        for (String mac : new String[] {"", "00:1A:79:12:34", "00-1A-79-12-34-56", "00:1A:79:12:34:5G"}) {
            assertNotEquals("", bridge.connect(printed[0], mac));
        }
        // None of the refused calls saved a URL.
        assertEquals("", new JSONObject(bridge.connection()).getString("url"));

        assertEquals("", bridge.connect(printed[0], MAC));
        // The portal wants the token it handed out.
        assertEquals(401, Pages.fetch(web, "GET", Pages.DEMO + "/portal/load.php?type=itv&action=get_all_channels",
                "Authorization", "Bearer forged").getStatusCode());
        assertEquals(404, Pages.fetch(web, "GET", Pages.DEMO + "/portal/other").getStatusCode());
        // Only http and https stream URLs are fetched; a file URL gets 404.
        assertEquals(404, Pages.fetch(web, "GET", Pages.DEMO + "/portal/play?url=file:///etc/passwd").getStatusCode());
        int closed;
        // Port 0 gets a free port; closing the socket leaves a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        assertEquals("", bridge.connect("http://127.0.0.1:" + closed + "/stalker_portal/c/", MAC));
        // The failed connection raises an IOException, which serve turns into 502.
        assertEquals(502, Pages.fetch(web, "GET", Pages.DEMO + "/portal/load.php?type=stb&action=handshake").getStatusCode());
    }
}
