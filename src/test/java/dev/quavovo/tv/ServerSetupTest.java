package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 7 and 12: the media server setup, server mode, and the way back to on-device mode. */
@RunWith(RobolectricTestRunner.class)
public class ServerSetupTest {
    /**
     * The process's two printed lines: its https origin first, then the path of its PKCS12 key
     * store.
     */
    private static final String[] server = new String[2];
    private static Process stub;
    /** Answers health checks the way no KostyKast media server does, with the stand-in's trusted certificate. */
    private static ServerSocket website;
    /**
     * Volatile because the answering thread reads what the test thread sets.
     */
    private static volatile int status;
    private static volatile String body;
    private TvActivity activity;

    @BeforeClass public static void startServers() throws Exception {
        // The process must have printed its key store path before the trust store and the TLS
        // server below can use it.
        stub = Pages.stub("MediaServer", server);
        // Trusted the way the README says: through the JVM trust store.
        System.setProperty("javax.net.ssl.trustStore", server[1]);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(server[1])) { keys.load(in, "changeit".toCharArray()); }
        // The JDK's own TLS, not the Conscrypt provider that Robolectric installs.
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 gets a free port, with a backlog of 8, bound to loopback only.
        website = tls.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread answers = new Thread(() -> {
            // Serves one connection at a time until stopServers closes the socket; accept then
            // throws, the loop sees the socket closed and ends.
            while (!website.isClosed()) {
                try (Socket socket = website.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reads up to the blank line that ends the headers; a client that closes early
                    // makes readLine return null, and the NullPointerException is caught below.
                    while (!request.readLine().isEmpty()) { /* the request's headers */ }
                    // Status and body are read per request, so a test can change the answer
                    // between checks.
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // An exact Content-Length and Connection: close let the client read the whole
                    // body and stop.
                    socket.getOutputStream().write(("HTTP/1.1 " + status + " Answer\r\nContent-Length: " + bytes.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(bytes);
                } catch (IOException | NullPointerException e) {
                    // a closed server, or a client that gave up
                }
            }
        });
        // A daemon, so the thread left waiting in accept cannot keep the JVM alive after the
        // tests.
        answers.setDaemon(true);
        answers.start();
    }

    @AfterClass public static void stopServers() throws IOException {
        // Both servers live for the whole class and are stopped once, after its last test.
        stub.destroy();
        website.close();
    }

    @Before public void start() throws Exception {
        activity = Launcher.launch().get();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("quavovo", Context.MODE_PRIVATE);
    }

    /** The Menu key that the page does not cancel opens the setup dialog. */
    private AlertDialog openSetup() {
        // Menu is consumed on both down and up; the dialog then waits for the page's answer to the
        // key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        // False means the page did not cancel Menu, so the setup dialog opens.
        shadowOf(Pages.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("KostyKast media server", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Enters an address, presses Connect and waits for the check; returns the field's message or null. */
    private static String connect(AlertDialog dialog, String address) throws InterruptedException {
        ShadowLooper.idleMainLooper(); // the dialog's show listener sets up Connect
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(address);
        // Clearing the old error makes a null afterwards mean this check passed.
        input.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Joining returns at once if the check already ended, and waits at most 15 seconds
        // otherwise.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("kostykast-server-check".equals(thread.getName())) thread.join(15_000);
        }
        // The check's result reaches the dialog through the main looper, so it is idled before the
        // field is read.
        ShadowLooper.idleMainLooper();
        return input.getError() == null ? null : input.getError().toString();
    }

    @Test public void refusesWhatIsNoMediaServer() throws Exception {
        AlertDialog dialog = openSetup();
        // An empty address, a download link and a portal link each get their own message before
        // any network check.
        assertEquals("Enter a KostyKast media server address beginning with https://.", connect(dialog, ""));
        assertEquals("That is the Downloader link. Enter your media server’s HTTPS address.",
                connect(dialog, "http://dl.example/kostykast.apk"));
        assertEquals("Enter the KostyKast media server address here. The Portal URL goes in Portal settings.",
                connect(dialog, "http://portal.example/stalker_portal/c/"));

        // No scheme is given, yet the server answers over TLS, so the check must try https.
        String website = "localhost:" + ServerSetupTest.website.getLocalPort();
        status = 404;
        body = "Not found";
        // A 404 from the health check names its HTTP status in the message.
        assertEquals("This address did not identify a KostyKast media server (HTTP 404).", connect(dialog, website));
        status = 200;
        body = "{\"name\":\"Someone else\"}";
        // A 200 whose JSON names something else counts as a website.
        assertEquals("This address points to a website. Enter your KostyKast media server address.", connect(dialog, website));
        String[] other = new String[2];
        // A second process with its own certificate, which the trust store set above does not
        // hold.
        Process untrusted = Pages.stub("MediaServer", other);
        try {
            assertEquals("This TV could not verify the media server’s HTTPS certificate.", connect(dialog, other[0]));
        } finally {
            untrusted.destroy();
        }
        int closed;
        // Port 0 gets a free port; after closing, nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        assertEquals("Could not reach the media server. Check that it’s running and reachable from this TV.",
                connect(dialog, "https://localhost:" + closed));
        // After all these refusals the dialog stays open and server mode stays off.
        assertTrue(dialog.isShowing());
        assertFalse(preferences().getBoolean("legacy-server-mode", false));
    }

    @Test public void connectsKeepsTheServerAndReturnsToOnDeviceMode() throws Exception {
        // The page's link opens the same dialog.
        assertTrue(shadowOf(Pages.web(activity)).getWebViewClient().shouldOverrideUrlLoading(
                Pages.web(activity), Pages.request("GET", "quavovo://setup", true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The address without its scheme passes, closes the dialog, turns server mode on and saves
        // the full https origin.
        assertNull(connect(dialog, server[0].substring("https://".length())));
        assertFalse(dialog.isShowing());
        assertTrue(preferences().getBoolean("legacy-server-mode", false));
        assertEquals(server[0], preferences().getString("origin", ""));
        WebView web = Pages.web(activity);
        // The first load in server mode opens the server's #setup page.
        assertEquals(server[0] + "/#setup", shadowOf(web).getLastLoadedUrl());
        // In server mode only the keyboard bridge stays exposed to the served page.
        for (String bridge : new String[] {"KostyKastPortal", "KostyKastDisplay", "KostyKastVoice"}) {
            assertNull(bridge, shadowOf(web).getJavascriptInterface(bridge));
        }
        assertNotNull(shadowOf(web).getJavascriptInterface("KostyKastKeyboard"));

        // A new launch reads the saved mode and loads the server's root.
        activity = Launcher.launch().get();
        assertEquals(server[0] + "/", shadowOf(Pages.web(activity)).getLastLoadedUrl());
        dialog = openSetup();
        // The dialog is prefilled with the saved origin.
        assertEquals(server[0], ((EditText) shadowOf(dialog).getView()).getText().toString());
        // The neutral button goes back to on-device mode and reloads the bundled page, while the
        // origin stays saved for the dialog's next opening.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Pages.DEMO + "/", shadowOf(Pages.web(activity)).getLastLoadedUrl());
        assertFalse(preferences().getBoolean("legacy-server-mode", true));
        assertEquals(server[0], ((EditText) shadowOf(openSetup()).getView()).getText().toString());
    }

    @Test public void loadFailuresInServerModeOfferRetry() throws Exception {
        WebView web = Pages.web(activity);
        // On-device mode shows no failure dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, Pages.request("GET", Pages.DEMO + "/", true), null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Server mode is set directly in the preferences, without the dialog, before relaunching.
        preferences().edit().putBoolean("legacy-server-mode", true).putString("origin", server[0]).commit();
        activity = Launcher.launch().get();
        web = Pages.web(activity);
        // A failed subresource raises no dialog; only the main frame's failure does.
        shadowOf(web).getWebViewClient().onReceivedError(web, Pages.request("GET", server[0] + "/app.js", false), null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        shadowOf(web).getWebViewClient().onReceivedError(web, Pages.request("GET", server[0] + "/", true), null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not open KostyKast", shadowOf(failure).getTitle().toString());
        assertEquals("Could not reach the KostyKast media server.", shadowOf(failure).getMessage().toString());
        // A repeated failure reuses the dialog already showing instead of stacking another.
        shadowOf(web).getWebViewClient().onReceivedError(web, Pages.request("GET", server[0] + "/", true), null);
        assertSame(failure, ShadowAlertDialog.getLatestAlertDialog());

        // Retry replaces the WebView with a new one and loads the origin again.
        failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(web, Pages.web(activity));
        assertEquals(server[0] + "/", shadowOf(Pages.web(activity)).getLastLoadedUrl());
        // Moving the looper clock on 15 seconds with the load still unfinished brings up the
        // timeout message.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The KostyKast media server took too long to load.", shadowOf(failure).getMessage().toString());
        // The negative button leaves server mode for the bundled page.
        failure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Pages.DEMO + "/", shadowOf(Pages.web(activity)).getLastLoadedUrl());
    }
}
