/*
 * Drives the KostyKastVoice object that TvActivity puts on its WebView, starting and cancelling
 * sessions through Pages.call with a request number. After each step the test reads the last
 * JavaScript the activity evaluated. The test plays the platform's parts itself: the permission
 * answer through onRequestPermissionsResult, recognizer callbacks through ShadowSpeechRecognizer,
 * and silence by advancing the main looper. Sessions end in a kostykast-voice-result event
 * carrying the request number, text and error, and both text and error are empty on a cancel or a
 * refused second start.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 5: voice search through the KostyKastVoice bridge, the microphone permission and the recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ActivityController<TvActivity> controller;
    private TvActivity activity;
    private WebView web;
    /**
     * Typed as Object, because the test reaches its methods only through Pages.call.
     */
    private Object voice;

    @Before public void start() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
        web = Pages.web(activity);
        voice = shadowOf(web).getJavascriptInterface("KostyKastVoice");
    }

    /**
     * Only the most recent evaluated script is kept, so each assertion must follow the event it
     * expects before another script runs.
     */
    private String script() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Compares the exact dispatch string, so text and error must be passed already escaped as the
     * activity writes them. Any change in spacing or field order in the activity breaks every
     * result check.
     */
    private void assertResult(int request, String text, String error) {
        assertEquals("window.dispatchEvent(new CustomEvent('kostykast-voice-result',{detail:{request:" + request
                + ", text:\"" + text + "\", error:\"" + error + "\"}}))", script());
    }

    @Test public void spokenTextReachesThePage() throws Exception {
        // RECORD_AUDIO is not granted yet, so start asks for it and the test checks that this
        // permission alone was requested.
        Pages.call(voice, "start", 7);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission dialog pauses the activity without ending the session.
        controller.pause().resume();
        // Granting on the shadow application first lets the activity's later permission check
        // pass. The result call then carries on the waiting request-7 session.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals("window.dispatchEvent(new CustomEvent('kostykast-voice-ready',{detail:7}))", script());
        Bundle results = new Bundle();
        // The heard text has outer spaces and inner quotes. The expected result shows it trimmed,
        // with each quote backslash-escaped, giving jazz \"live\".
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(" jazz \"live\" ")));
        shadowOf(recognizer).triggerOnResults(results);
        assertResult(7, "jazz \\\"live\\\"", "");
        // A session frees its recognizer on its own once results arrive.
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test public void everyOtherEndGivesItsMessage() throws Exception {
        Pages.call(voice, "start", 1);
        // Empty arrays stand for a dialog closed without an answer, which counts as a denial and
        // ends request 1 with the settings message.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertResult(1, "", "Allow microphone access in the TV’s app settings to use voice search.");

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pages.call(voice, "start", 2);
        // A results bundle with no RESULTS_RECOGNITION list counts as no speech.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(new Bundle());
        assertResult(2, "", "No speech recognized. Try again.");
        Pages.call(voice, "start", 3);
        // Each recognizer error code maps to its own message, as the ERROR_AUDIO and ERROR_SERVER
        // cases here show.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        assertResult(3, "", "The TV couldn’t capture audio. Check that the remote microphone is available.");
        Pages.call(voice, "start", 4);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SERVER);
        assertResult(4, "", "Speech recognition couldn’t finish. Try again or use the search keyboard.");

        Pages.call(voice, "start", 5);
        // No callback comes for request 5, so moving the main looper 15 seconds on fires the
        // activity's own silence timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertResult(5, "", "No speech heard. Select the microphone to try again.");

        // One session at a time; a stale cancel does nothing, the session's own ends it.
        Pages.call(voice, "start", 6);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A start while 6 is still open is refused at once: request 7 gets an empty result, and 6
        // keeps its recognizer.
        Pages.call(voice, "start", 7);
        assertResult(7, "", "");
        Pages.call(voice, "cancel", 5);
        assertFalse(shadowOf(recognizer).isDestroyed());
        Pages.call(voice, "cancel", 6);
        assertResult(6, "", "");
        assertTrue(shadowOf(recognizer).isDestroyed());

        Pages.call(voice, "start", 8);
        recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Pausing with a live session destroys its recognizer. The pause in the first test ended
        // nothing, because it came during the permission dialog, before any recognizer existed.
        controller.pause();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }
}
