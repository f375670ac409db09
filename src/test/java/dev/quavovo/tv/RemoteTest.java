/*
 * Checks how the activity handles remote keys, back, fullscreen video, orientation, navigation and
 * going to the background. Everything is observed through the WebView's Robolectric shadow: the
 * last evaluated script shows what was sent to the page, and handing its callback "true" or
 * "false" plays the page's answer. Each test launches a new activity and keeps its controller so
 * lifecycle steps such as pause can be driven.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8, 9, 11 and 13: remote keys, back, fullscreen video and orientation, navigation and background. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private ActivityController<TvActivity> controller;
    private TvActivity activity;
    private WebView web;

    @Before public void start() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
        web = Pages.web(activity);
    }

    /**
     * Tests evaluate a marker script first, so this tells whether the activity sent anything new
     * since.
     */
    private String script() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Presses and releases a key; whether the activity consumed both. */
    private boolean press(int keyCode) {
        // The non-short-circuit & dispatches the up event even when the down event is not
        // consumed.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                & activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test public void remoteKeysBecomeOneKeydownInThePage() {
        // Each key code paired with the key name the page must see in its keydown.
        Object[][] keys = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "MediaPlayPause"}, {KeyEvent.KEYCODE_MEDIA_PLAY, "MediaPlay"},
            {KeyEvent.KEYCODE_MEDIA_PAUSE, "MediaPause"}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "MediaFastForward"},
            {KeyEvent.KEYCODE_MEDIA_REWIND, "MediaRewind"}, {KeyEvent.KEYCODE_CHANNEL_UP, "ChannelUp"},
            {KeyEvent.KEYCODE_CHANNEL_DOWN, "ChannelDown"}, {KeyEvent.KEYCODE_GUIDE, "Guide"}};
        for (Object[] key : keys) {
            web.evaluateJavascript("released", null);
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (int) key[0])));
            // Key down is consumed but sends nothing; the marker is still last.
            assertEquals("released", script());
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, (int) key[0])));
            // The release sends one keydown carrying the key name, in a script that looks for the
            // player surface.
            assertTrue(script().contains("{key:\"" + key[1] + "\""));
            assertTrue(script().contains("top.querySelector('.player-surface')"));
        }
        // Settings is the menu key: it goes to the focused element, and a page that cancels it keeps it.
        assertTrue(press(KeyEvent.KEYCODE_SETTINGS));
        assertTrue(script().contains("var target=document.activeElement||document;") && script().contains("ContextMenu"));
        // True means the page cancelled the menu key, so no setup dialog appears.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowDialog.getLatestDialog());

        web.evaluateJavascript("untouched", null);
        // Centre is left to the WebView's own handling, so no script is sent.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("untouched", script());
        // None while the setup dialog or a fullscreen video is up.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Pages.request("GET", "quavovo://setup", true));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("untouched", script());
        ShadowDialog.getLatestDialog().dismiss();
        // A fullscreen custom view blocks the keys in the same way.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("untouched", script());
    }

    @Test public void backClosesFullscreenThenAsksThePage() {
        boolean[] hidden = new boolean[1];
        // The first back hides the fullscreen view through its callback and shows the WebView
        // again.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());

        activity.onBackPressed();
        // The second back asks the page: true means it handled back itself, false lets the
        // activity finish.
        assertEquals("typeof window.quavovoBack === 'function' && window.quavovoBack()", script());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void fullscreenVideoShowsOverThePageAndTurnsLandscape() throws Exception {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(video.getParent());
        // A second fullscreen view while one shows is turned down at once.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1] && !hidden[0]);
        // Hiding runs the first view's callback, detaches that view and makes the WebView visible
        // again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());

        Object display = shadowOf(web).getJavascriptInterface("KostyKastDisplay");
        Pages.call(display, "setLandscape", true);
        // The bridge posts the orientation change, so it takes effect only once the looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Pages.call(display, "setLandscape", false);
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test public void onlyMainFrameNavigationInTheActiveOriginLoads() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The same scheme, host and default port count as the active origin despite letter case
        // and an explicit :443, so these load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, Pages.request("GET", Pages.DEMO + "/?q=1", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, Pages.request("GET", "HTTPS://AppAssets.androidplatform.net:443/x", true)));
        // A subframe, another host, or plain http on the same host is overridden (true) instead of
        // loading.
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request("GET", Pages.DEMO + "/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request("GET", "https://example.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request("GET", "http://appassets.androidplatform.net/", true)));

        // Pausing tells the page it went to the background through a document event.
        controller.pause();
        assertEquals("document.dispatchEvent(new Event('kostykast-background'))", script());
    }
}
