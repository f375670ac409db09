/*
 * Hosts one full-screen WebView that shows either bundled web assets answered locally under the
 * DEMO origin, or a user-chosen HTTPS media server origin restored from preferences at startup.
 * buildWeb tears down and recreates the WebView whenever the mode changes. It wires JavaScript
 * bridges for keyboard, orientation, portal transport and voice search, plus a client that serves
 * assets, limits navigation and reports load failures. Native events such as remote media keys,
 * keyboard hiding, back presses, pause and speech results go into the page as DOM events or script
 * calls. Callbacks compare a captured WebView with the current `web` field, so work started for a
 * replaced WebView is dropped.
 */
package dev.quavovo.tv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Origin used in bundled mode; every intercepted request to it gets a local response, and
     * voice search only runs while it is the active origin.
     */
    private static final String DEMO = "https://appassets.androidplatform.net";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * the microphone request apart from others.
     */
    private static final int VOICE_PERMISSION = 81;
    private FrameLayout frame;
    private WebView web;
    /**
     * Set together with fullVideo in onShowCustomView and cleared together in dismissFullVideo;
     * fullVideo being non-null means a fullscreen view is showing.
     */
    private WebChromeClient.CustomViewCallback fullCallback;
    private View fullVideo;
    /**
     * Non-null only while the current page has not yet been judged ready or failed; waitForApp,
     * the 15 second timeout and showLoadFailure all stop once it is null.
     */
    private ProgressBar loading;
    private SharedPreferences preferences;
    /**
     * Empty string means bundled mode; otherwise a normalized origin produced by safeOrigin, so it
     * compares directly with origin() results.
     */
    private String server;
    /**
     * True while the server setup dialog is open; blocks a second dialog and stops remote keys
     * from being forwarded to the page.
     */
    private boolean configuring;
    /**
     * Set once a failure dialog has been shown for the current WebView and reset in buildWeb, so
     * each WebView shows at most one.
     */
    private boolean pageFailed;
    /**
     * The recognizer whose callbacks are still honored; listeners compare themselves against it
     * and ignore events once it is cleared or replaced.
     */
    private SpeechRecognizer voiceRecognizer;
    /**
     * Non-null exactly while a voice session is active; it is the WebView that must receive the
     * result.
     */
    private WebView voiceHost;
    /**
     * Identifier supplied by the page for the active session, echoed back in the ready and result
     * events.
     */
    private int voiceRequest;
    /**
     * True between requestPermissions and its result; the permission dialog can pause the
     * activity, and this keeps onPause from ending the session meanwhile.
     */
    private boolean requestingVoicePermission;
    private PortalTransport portalTransport;
    /**
     * Posted 15 seconds after listening starts; since it is one shared instance, finishVoiceSearch
     * can cancel it with removeCallbacks on the host.
     */
    private final Runnable voiceDeadline = () -> finishVoiceSearch("", "No speech heard. Select the microphone to try again.");

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        portalTransport = new PortalTransport(this);
        preferences = getSharedPreferences("quavovo", MODE_PRIVATE);
        // A saved origin is used only when the mode flag is set, and it is validated again, so a
        // stored value that fails safeOrigin falls back to bundled mode.
        server = preferences.getBoolean("legacy-server-mode", false)
                ? safeOrigin(preferences.getString("origin", "")) : "";
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.rgb(14, 16, 20));
        setContentView(frame);
        // Resizing the window for the keyboard is what lets the pre-API-30 check below see the
        // visible frame shrink.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 30) {
            frame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                private boolean imeVisible;

                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // Only the visible-to-hidden edge triggers keyboardHidden; imeVisible keeps
                    // the previous state between inset passes.
                    boolean visible = insets.isVisible(WindowInsets.Type.ime());
                    if (imeVisible && !visible) keyboardHidden();
                    imeVisible = visible;
                    return insets;
                }
            });
        } else {
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean imeVisible;
                private final Rect visibleBounds = new Rect();

                @Override
                public void onGlobalLayout() {
                    frame.getWindowVisibleDisplayFrame(visibleBounds);
                    // The keyboard counts as visible when the root height exceeds the visible
                    // bottom by more than 120 dp; at density 2.0 the threshold is 240 px, so a
                    // 1080 px root with bottom 700 gives 380 and counts as visible.
                    boolean visible = frame.getRootView().getHeight() - visibleBounds.bottom
                            > 120F * getResources().getDisplayMetrics().density;
                    if (imeVisible && !visible) keyboardHidden();
                    imeVisible = visible;
                }
            });
        }
        // The first build uses no setup fragment.
        buildWeb(false);
    }

    private void buildWeb(boolean setup) {
        // Ends any voice session first; host still equals the old `web`, so that page receives an
        // empty result before it is destroyed.
        finishVoiceSearch("", "");
        // Reassigning `web` below is what makes callbacks holding the old WebView fail their
        // identity checks and stop.
        if (web != null) {
            frame.removeView(web);
            web.destroy();
        }
        if (loading != null) frame.removeView(loading);
        pageFailed = false;
        web = new WebView(this) {
            // Input connections are wrapped so editor actions from the soft keyboard can be
            // offered to the page first.
            @Override public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                InputConnection base = super.onCreateInputConnection(editorInfo);
                if (base == null) return null;
                WebView host = this;
                return new InputConnectionWrapper(base, false) {
                    @Override public boolean performEditorAction(int actionCode) {
                        // Only Next, Done, Go and Search are redirected; any other action goes
                        // straight to the base connection.
                        if (actionCode != EditorInfo.IME_ACTION_NEXT
                                && actionCode != EditorInfo.IME_ACTION_DONE
                                && actionCode != EditorInfo.IME_ACTION_GO
                                && actionCode != EditorInfo.IME_ACTION_SEARCH) {
                            return super.performEditorAction(actionCode);
                        }
                        // Commits pending composition so the page reads the final text before the
                        // synthetic Enter arrives.
                        finishComposingText();
                        // Try the action as an Enter keydown on the focused editor;
                        // fall back to the IME action if the page does not handle it.
                        host.post(() -> {
                            // Skips the work if this WebView was replaced before the posted task
                            // ran.
                            if (host != web) return;
                            // Evaluates to true only when the focused element matches one of the
                            // editor selectors and a listener cancelled the Enter keydown, since
                            // dispatchEvent returns false for a cancelled event.
                            host.evaluateJavascript(
                                "(function(){var el=document.activeElement;return !!el && "
                                    + "el.matches('[data-tv-editor]:not([readonly]),.portal-connection input:not([readonly]),#search:not([readonly])') && "
                                    + "!el.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',bubbles:true,cancelable:true}));})()",
                                result -> {
                                // evaluateJavascript passes a JSON-encoded result, so a boolean
                                // true arrives as the string "true"; any other result falls back
                                // to the original IME action.
                                if (!"true".equals(result) && host == web) base.performEditorAction(actionCode);
                            });
                        });
                        // Reports the action as handled at once, because the real decision is made
                        // asynchronously above.
                        return true;
                    }
                };
            }
        };
        // Portal and display bridges are exposed only in bundled mode, never to a configured
        // server origin.
        if (server.isEmpty()) {
            web.addJavascriptInterface(portalTransport, "KostyKastPortal");
            web.addJavascriptInterface(new Object() {
                @JavascriptInterface public void setLandscape(boolean landscape) {
                    // Bridge methods are called off the UI thread, so the orientation change is
                    // posted; true locks to sensor landscape, false returns to the user's setting.
                    runOnUiThread(() -> setRequestedOrientation(landscape
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_USER));
                }
            }, "KostyKastDisplay");
        }
        // Captured so show and hide calls coming from a replaced WebView are ignored.
        WebView keyboardHost = web;
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void show() {
                runOnUiThread(() -> { if (keyboardHost == web) showKeyboard(keyboardHost); });
            }

            @JavascriptInterface public void hide() {
                runOnUiThread(() -> { if (keyboardHost == web) hideKeyboard(keyboardHost); });
            }
        }, "KostyKastKeyboard");
        // The voice bridge exists only in bundled mode and only when a standard or on-device
        // recognizer is available.
        if (server.isEmpty()
                && (SpeechRecognizer.isRecognitionAvailable(this) || hasOnDeviceRecognition())) {
            WebView speechHost = web;
            web.addJavascriptInterface(new Object() {
                @JavascriptInterface public void start(int request) {
                    runOnUiThread(() -> startVoiceSearch(speechHost, request));
                }

                @JavascriptInterface public void cancel(int request) {
                    runOnUiThread(() -> {
                        // A cancel ends the session only when it comes from the same WebView with
                        // the current request id; stale cancels do nothing.
                        if (speechHost == voiceHost && request == voiceRequest) {
                            finishVoiceSearch("", "");
                        }
                    });
                }
            }, "KostyKastVoice");
        }
        web.setBackgroundColor(Color.rgb(14, 16, 20));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " KostyKastMobile/1");
        s.setDomStorageEnabled(true);
        // Content and file URL access are turned off and mixed content is refused, so pages load
        // only over the schemes the client allows.
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets media start without a user tap, since playback is driven from the remote.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Returning null lets the WebView fetch other origins itself; from here on every
                // DEMO request gets a local answer.
                if (!DEMO.equals(origin(req.getUrl()))) return null;
                // Only GET and HEAD are served; any other method gets an empty 404.
                if (!"GET".equals(req.getMethod()) && !"HEAD".equals(req.getMethod())) return missing();
                String path = req.getUrl().getPath();
                // Portal transport paths are checked before asset lookup and only in bundled mode.
                if (server.isEmpty() && portalTransport.handles(path)) {
                    return portalTransport.serve(req);
                }
                if ("/".equals(path)) path = "/index.html";
                // Accepts slash-separated segments of letters, digits, underscore and hyphen, with
                // dots allowed only in the last; because the last may hold dots, ".." is rejected
                // separately. "/js/app.js" passes; "/a/../b" fails.
                if (path == null || !path.matches("/(?:[a-zA-Z0-9_-]+/)*[a-zA-Z0-9_.-]+") || path.contains("..")) return missing();
                try {
                    // Video goes through offlineVideo so byte range requests for seeking get
                    // partial responses.
                    if (path.endsWith(".mp4")) return offlineVideo("web" + path, req);
                    InputStream in = getAssets().open("web" + path);
                    String type = contentType(path);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The content security policy is attached only to the index document, since it
                    // governs the page that loads everything else.
                    if ("/index.html".equals(path)) {
                        headers.put("Content-Security-Policy",
                                "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                                        + "img-src 'self'; media-src 'self' blob: https://demo.unified-streaming.com; "
                                        + "connect-src 'self' https://demo.unified-streaming.com; "
                                        + "worker-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'self'");
                    }
                    // A charset is given only for text types; binary assets get null.
                    return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null, 200, "OK", headers, in);
                } catch (IOException ignored) { return missing(); }
            }

            // Only main-frame navigation within the active origin is loaded; everything else is blocked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // The setup URL is handled only for main-frame navigation and never loaded.
                Uri uri = req.getUrl();
                if (req.isForMainFrame() && "quavovo://setup".equals(uri.toString())) {
                    showServerSetup();
                    return true;
                }
                // Both sides go through origin(), so case differences or an explicit port 443
                // still compare equal to the active origin.
                return !(req.isForMainFrame() && activeOrigin().equals(origin(uri)));
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Page finish does not mean the app has rendered, so readiness is polled instead.
                waitForApp(view);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource errors and errors from a replaced WebView are ignored; only the
                // current main document counts.
                if (req.isForMainFrame() && view == web) showLoadFailure("Could not reach the KostyKast media server.");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse err) {
                if (req.isForMainFrame() && view == web) showLoadFailure("The KostyKast media server returned HTTP "
                        + err.getStatusCode() + ".");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // While one fullscreen view is showing, any new one is dismissed at once through
                // its own callback.
                if (fullVideo != null) { callback.onCustomViewHidden(); return; }
                // The WebView is hidden while fullscreen and made visible again in
                // dismissFullVideo.
                fullVideo = view; fullCallback = callback; web.setVisibility(View.GONE);
                frame.addView(fullVideo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); fullVideo.requestFocus();
            }
            @Override public void onHideCustomView() { dismissFullVideo(); }
        });
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(this);
        frame.addView(loading, new FrameLayout.LayoutParams(64, 64, android.view.Gravity.CENTER));
        WebView activeWeb = web;
        // Load timeout: after 15 seconds, if this WebView is still current and the spinner is
        // still up, loading stops and a failure is reported.
        web.postDelayed(() -> {
            if (activeWeb != web || loading == null) return;
            activeWeb.stopLoading();
            showLoadFailure("The KostyKast media server took too long to load.");
        }, 15_000);
        // When setup is true the page loads with a "#setup" fragment; setServer passes true
        // whenever a server origin was chosen.
        web.loadUrl(activeOrigin() + "/" + (setup ? "#setup" : ""));
        web.requestFocus();
    }

    private boolean hasOnDeviceRecognition() {
        // The on-device availability check exists only from API 31, so older versions report
        // false.
        return Build.VERSION.SDK_INT >= 31
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
    }

    private void startVoiceSearch(WebView host, int request) {
        // Requests from a replaced WebView, while finishing, or outside bundled mode are ignored
        // without any reply.
        if (host != web || isFinishing() || !DEMO.equals(activeOrigin())) {
            return;
        }
        if (voiceHost != null || requestingVoicePermission) {
            // A search is already in progress; answer this request with an empty result.
            sendVoiceResult(host, request, "", "");
            return;
        }
        // The session is claimed before the permission check so overlapping starts are rejected
        // while the dialog is up.
        voiceHost = host;
        voiceRequest = request;
        hideKeyboard(host);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestingVoicePermission = true;
            // Asynchronous; listening resumes in onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, VOICE_PERMISSION);
        } else {
            listenForSearch();
        }
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != VOICE_PERMISSION) return;
        requestingVoicePermission = false;
        // The session may have ended while the dialog was open, for example by a rebuild or
        // cancel; then there is nothing left to do.
        if (voiceHost == null) return;
        // An empty grant array, as for an interrupted request, counts as denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listenForSearch();
        } else {
            finishVoiceSearch("", "Allow microphone access in the TV’s app settings to use voice search.");
        }
    }

    private void listenForSearch() {
        WebView host = voiceHost;
        // Checked again because the permission result can arrive after the WebView was replaced.
        if (host == null || host != web || isFinishing()) {
            finishVoiceSearch("", "");
            return;
        }
        try {
            SpeechRecognizer recognizer;
            // The standard recognizer is preferred; the on-device one is only a fallback.
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            } else if (hasOnDeviceRecognition()) {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            } else {
                finishVoiceSearch("", "Voice search is unavailable on this TV. Use the search keyboard.");
                return;
            }
            // Stored before any callback can fire; each listener keeps its own recognizer so
            // events from a destroyed one are ignored.
            voiceRecognizer = recognizer;
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    if (voiceRecognizer == recognizer) {
                        // Reads voiceRequest when the callback runs, which still equals this
                        // session's id while the recognizer check passes.
                        host.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('kostykast-voice-ready',{detail:"
                                        + voiceRequest + "}))",
                                null);
                    }
                }

                @Override public void onResults(Bundle results) {
                    if (voiceRecognizer != recognizer) return;
                    ArrayList<String> matches = results == null
                            ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the first match is used, trimmed; a null bundle, null or empty list, or
                    // null entry gives "", which is reported with a retry message.
                    String text = matches == null || matches.isEmpty() || matches.get(0) == null
                            ? "" : matches.get(0).trim();
                    finishVoiceSearch(text, text.isEmpty() ? "No speech recognized. Try again." : "");
                }

                @Override public void onError(int errorCode) {
                    if (voiceRecognizer != recognizer) return;
                    // Timeout and no-match share one message; unknown codes get a generic message
                    // that points to the keyboard.
                    String message = switch (errorCode) {
                        case SpeechRecognizer.ERROR_AUDIO ->
                                "The TV couldn’t capture audio. Check that the remote microphone is available.";
                        case SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                                "No speech recognized. Try again.";
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                                "Allow microphone access in the TV’s app settings to use voice search.";
                        default -> "Speech recognition couldn’t finish. Try again or use the search keyboard.";
                    };
                    finishVoiceSearch("", message);
                }

                @Override public void onEndOfSpeech() {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            // Posted on the host so finishVoiceSearch can remove it from the same view.
            host.postDelayed(voiceDeadline, 15_000);
            // Free-form language model with at most one result, matching the single match read in
            // onResults.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
        } catch (RuntimeException e) {
            finishVoiceSearch("", "Voice search is unavailable on this TV. Use the search keyboard.");
        }
    }

    private void finishVoiceSearch(String text, String error) {
        WebView host = voiceHost;
        // Returns at once when no session is active, so repeated calls from rebuild, pause and
        // destroy are no-ops.
        if (host == null) return;
        // Cleared first so any call made during the cleanup below finds no session.
        voiceHost = null;
        host.removeCallbacks(voiceDeadline);
        SpeechRecognizer recognizer = voiceRecognizer;
        voiceRecognizer = null;
        if (recognizer != null) {
            recognizer.destroy();
        }
        // Uses the stored request id, so the reply matches the page's start call.
        sendVoiceResult(host, voiceRequest, text, error);
    }

    private void sendVoiceResult(WebView host, int request, String text, String error) {
        // Results for a replaced WebView, a finishing activity or a non-bundled origin are
        // dropped.
        if (host != web || isFinishing() || !DEMO.equals(activeOrigin())) {
            return;
        }
        // Both strings are quoted with JSONObject.quote, so any recognized text becomes a valid
        // JavaScript string literal inside the event detail.
        host.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('kostykast-voice-result',{detail:"
                        + "{request:" + request
                        + ", text:" + JSONObject.quote(text)
                        + ", error:" + JSONObject.quote(error) + "}}))",
                null);
    }

    private void showKeyboard(View target) {
        // The keyboard is requested only for a view that has focus, and only implicitly.
        if (target == null || !target.hasFocus()) return;
        InputMethodManager manager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(View target) {
        if (target == null) return;
        InputMethodManager manager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Tells the current page the keyboard closed so it can react to the visible-to-hidden edge
     * detected in onCreate.
     */
    private void keyboardHidden() {
        if (web != null) {
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('kostykast-ime-hidden'))", null);
        }
    }

    private void waitForApp(WebView target) {
        // Polling stops once the WebView is replaced, the spinner is cleared, a failure was shown
        // or the activity is finishing.
        if (target != web || loading == null || pageFailed || isFinishing()) return;
        // The app counts as ready once a topbar exists under #root; until then this checks again
        // every 200 ms, and the 15 second timeout ends polling by clearing loading.
        target.evaluateJavascript("Boolean(document.querySelector('#root .topbar'))", value -> {
            // Checked again because any of these can change while the script runs.
            if (target != web || loading == null || pageFailed || isFinishing()) return;
            if ("true".equals(value)) stopLoading();
            else target.postDelayed(() -> waitForApp(target), 200);
        });
    }

    private void stopLoading() {
        // Idempotent, so ready detection, timeout and errors can all call it.
        if (loading == null) return;
        frame.removeView(loading);
        loading = null;
    }

    private void showLoadFailure(String reason) {
        // The spinner is always removed, but the dialog appears only in server mode and once per
        // WebView; bundled-mode failures just clear the spinner.
        stopLoading();
        if (pageFailed || server.isEmpty() || isFinishing()) return;
        pageFailed = true;
        new AlertDialog.Builder(this)
                .setTitle("Could not open KostyKast")
                .setMessage(reason)
                .setPositiveButton("Server setup", (dialog, which) -> showServerSetup())
                .setNeutralButton("Retry", (dialog, which) -> buildWeb(false))
                .setNegativeButton("On-device mode", (dialog, which) -> setServer(""))
                .show();
    }

    private String activeOrigin() {
        return server.isEmpty() ? DEMO : server;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Maps remote media and menu keys to DOM key names; unlisted keys fall through to normal
        // dispatch.
        String key = switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "MediaPlayPause";
            case KeyEvent.KEYCODE_MEDIA_PLAY -> "MediaPlay";
            case KeyEvent.KEYCODE_MEDIA_PAUSE -> "MediaPause";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "MediaFastForward";
            case KeyEvent.KEYCODE_MEDIA_REWIND -> "MediaRewind";
            case KeyEvent.KEYCODE_CHANNEL_UP -> "ChannelUp";
            case KeyEvent.KEYCODE_CHANNEL_DOWN -> "ChannelDown";
            case KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> "ContextMenu";
            case KeyEvent.KEYCODE_GUIDE -> "Guide";
            default -> null;
        };
        if (key == null) return super.dispatchKeyEvent(event);
        // Keys are forwarded only while the page is showing with no setup dialog or fullscreen
        // video; both down and up are consumed, but only up is sent, so each press reaches the
        // page once.
        if (web != null && !configuring && fullVideo == null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // ContextMenu goes to the focused element; other keys prefer the player surface
                // inside the topmost open dialog, then the focused element, then the document.
                String target = "ContextMenu".equals(key)
                        ? "document.activeElement||document"
                        : "(top&&top.querySelector('.player-surface'))||document.activeElement||document";
                // The script returns true when a listener cancelled the synthetic keydown.
                web.evaluateJavascript("(function(){var dialogs=document.querySelectorAll('dialog[open]');"
                        + "var top=dialogs[dialogs.length-1];var target=" + target + ";"
                        + "return !target.dispatchEvent(new KeyboardEvent('keydown',{key:" + JSONObject.quote(key)
                        + ",bubbles:true,cancelable:true}));})()", result -> {
                    // A menu key the page did not cancel opens server setup.
                    if ("ContextMenu".equals(key) && !"true".equals(result)) {
                        showServerSetup();
                    }
                });
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // Fullscreen video closes first; otherwise the page's back handler decides asynchronously,
        // and default back runs only if it did not return true.
        if (fullVideo != null) dismissFullVideo();
        else if (web == null) super.onBackPressed();
        else web.evaluateJavascript("typeof window.quavovoBack === 'function' && window.quavovoBack()",
                value -> { if (!"true".equals(value)) super.onBackPressed(); });
    }

    private static String safeOrigin(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            // Accepts only https with a host, no user info, query or fragment, a path that is
            // empty or "/", and a port that is absent (-1) or from 1 to 65535; anything else,
            // including parse errors, yields "".
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (path != null && !path.isEmpty() && !"/".equals(path))
                    || uri.getPort() == 0
                    || uri.getPort() > 65535) {
                return "";
            }
            // Non-ASCII characters are escaped before the Android Uri parse, then normalized, so
            // an HTTPS value with a mixed-case host and port 443 becomes a lowercase origin with
            // no port.
            return origin(Uri.parse(uri.toASCIIString()));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String origin(Uri uri) {
        String host = uri.getHost();
        String scheme = uri.getScheme();
        // An empty result never equals DEMO or a saved server, so unparsable URLs always fail
        // origin checks.
        if (host == null || scheme == null) return "";
        // An IPv6 host without brackets gets them, so the result stays a valid origin.
        if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        int port = uri.getPort();
        // Scheme and host are lowercased; the port is dropped when absent or 443 under https, and
        // kept otherwise, so port 8443 gives ":8443".
        return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT)
                + (port < 0 || ("https".equalsIgnoreCase(scheme) && port == 443) ? "" : ":" + port);
    }

    private WebResourceResponse offlineVideo(String asset, WebResourceRequest req) throws IOException {
        long length;
        // The length comes from the asset's file descriptor; if it cannot be opened, the
        // IOException reaches the caller, which answers 404.
        try (AssetFileDescriptor descriptor = getAssets().openFd(asset)) { length = descriptor.getLength(); }
        long start = 0, end = length - 1;
        String requestedRange = null;
        // Header names are compared case-insensitively; if several match, the last one wins.
        for (String headerName : req.getRequestHeaders().keySet()) {
            if ("range".equalsIgnoreCase(headerName)) requestedRange = req.getRequestHeaders().get(headerName);
        }
        boolean ranged = requestedRange != null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        if (ranged) {
            // One range of up to 18 digits per side, which fits in a long. "bytes=100-" runs to
            // the end, "bytes=-500" means the last 500 bytes, and "bytes=100-199" is clamped to
            // the last byte.
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("^bytes=(\\d{0,18})-(\\d{0,18})$").matcher(requestedRange);
            if (range.matches() && (!range.group(1).isEmpty() || !range.group(2).isEmpty())) {
                if (range.group(1).isEmpty()) { start = Math.max(0, length - Long.parseLong(range.group(2))); }
                else {
                    start = Long.parseLong(range.group(1));
                    if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
                }
            } else start = length;
            // With length 1000, "bytes=900-1200" gives 900 to 999 and Content-Length 100;
            // "bytes=500-100" or "bytes=-0" fails here with 416.
            if (start > end || start >= length) {
                headers.put("Content-Range", "bytes */" + length);
                return new WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
            }
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long available = end - start + 1;
        headers.put("Content-Length", String.valueOf(available));
        // HEAD gets the same status and headers as GET with an empty body.
        if ("HEAD".equals(req.getMethod())) return new WebResourceResponse("video/mp4", null, ranged ? 206 : 200, ranged ? "Partial Content" : "OK", headers, new ByteArrayInputStream(new byte[0]));
        InputStream in = getAssets().open(asset);
        long skipped = 0;
        try {
            while (skipped < start) {
                long delta = in.skip(start - skipped);
                // skip may return 0 before end of stream, so one byte is read to make progress;
                // end of stream means the asset is shorter than its reported length.
                if (delta == 0) {
                    if (in.read() < 0) throw new IOException("Incomplete video asset");
                    delta = 1;
                }
                skipped += delta;
            }
        } catch (IOException e) {
            // The stream is closed before rethrowing, since no response will own it.
            in.close();
            throw e;
        }
        // Caps the body at the range length so a ranged response stops at its end byte instead of
        // the end of the asset.
        InputStream body = new FilterInputStream(in) {
            private long remaining = available;
            @Override public int read() throws IOException { if (remaining <= 0) return -1; int b = super.read(); if (b >= 0) remaining--; return b; }
            @Override public int read(byte[] bytes, int offset, int count) throws IOException {
                // A zero-length read returns 0 even when nothing remains, as the InputStream
                // contract requires.
                if (count == 0) return 0;
                if (remaining <= 0) return -1;
                int read = super.read(bytes, offset, (int)Math.min(remaining, count));
                if (read > 0) remaining -= read;
                return read;
            }
        };
        return new WebResourceResponse("video/mp4", null, ranged ? 206 : 200, ranged ? "Partial Content" : "OK", headers, body);
    }

    /**
     * Unknown extensions are sent as octet-stream.
     */
    private static String contentType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".txt")) return "text/plain";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Blocking network call, run from the setup dialog's background thread; returns null on
     * success or a message for the user.
     */
    private static String checkMediaServer(String origin) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(origin + "/api/health").openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Redirects are not followed, so a redirect status fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code != 200) {
                return "This address did not identify a KostyKast media server (HTTP " + code + ").";
            }
            // Reads at most 2049 characters; a full buffer means the body is over 2048 characters
            // and is rejected without parsing.
            char[] characters = new char[2049];
            int length = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                while (length < characters.length) {
                    int read = reader.read(characters, length, characters.length - length);
                    if (read == -1) break;
                    length += read;
                }
            }
            if (length == characters.length) {
                return "This address points to a website. Enter your KostyKast media server address.";
            }
            // The body must be a JSON object whose name matches one of two accepted values;
            // optString gives "" when the field is missing.
            String name = new JSONObject(new String(characters, 0, length)).optString("name");
            if (!"KostyKast".equals(name) && !"Quavovo TV".equals(name)) {
                return "This address points to a website. Enter your KostyKast media server address.";
            }
            return null;
        } catch (SSLException ignored) {
            return "This TV could not verify the media server’s HTTPS certificate.";
        } catch (UnknownHostException ignored) {
            return "This TV could not find the media server. Check the address and network.";
        } catch (JSONException ignored) {
            return "This address points to a website. Enter your KostyKast media server address.";
        } catch (IOException ignored) {
            return "Could not reach the media server. Check that it’s running and reachable from this TV.";
        } finally {
            // Disconnects on every path, success or failure.
            if (connection != null) connection.disconnect();
        }
    }

    private void showServerSetup() {
        // Re-entrancy guard; cleared by the dismiss listener however the dialog closes.
        if (configuring || isFinishing()) return;
        configuring = true;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // The keyboard does not open on focus, so moving across the dialog with the D-pad does not
        // raise it; clicks and Enter keys open it.
        input.setShowSoftInputOnFocus(false);
        input.setOnClickListener(view -> showKeyboard(input));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://tv.example.com");
        // Prefills the current server or, in bundled mode, the last saved origin, which setServer
        // keeps when switching back.
        input.setText(server.isEmpty() ? preferences.getString("origin", "") : server);
        input.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("KostyKast media server")
                .setMessage("Enter your media server’s HTTPS address. The Downloader link installs the app.")
                .setView(input)
                .setPositiveButton("Connect", null)
                .setNeutralButton("On-device mode", (d, w) -> setServer(""))
                .setNegativeButton("Cancel", null)
                .create();
        // Runs for every way the dialog closes, so configuring cannot stay true.
        dialog.setOnDismissListener(d -> configuring = false);
        dialog.setOnShowListener(d -> {
            // Fetched after show because the button does not exist before; replacing its click
            // listener keeps the dialog open while the address is checked.
            Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            input.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_ENTER
                        && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                        && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                // Enter and center keys are consumed on both down and up so they only open the
                // keyboard instead of moving focus or clicking.
                if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(input);
                return true;
            });
            input.setOnEditorActionListener((view, actionId, event) -> {
                // A null event means the action came from the soft keyboard rather than a hardware
                // key, so Done triggers Connect.
                if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    connect.performClick();
                    return true;
                }
                return false;
            });
            connect.setOnClickListener(view -> {
                hideKeyboard(input);
                String value = input.getText().toString().trim();
                if (!value.isEmpty() && !value.contains("://")) value = "https://" + value;
                String origin = safeOrigin(value);
                // DEMO is refused as a server because it is the local asset origin.
                if (origin.isEmpty() || DEMO.equals(origin)) {
                    String path = Uri.parse(value).getPath();
                    if (path != null && path.endsWith(".apk")) {
                        input.setError("That is the Downloader link. Enter your media server’s HTTPS address.");
                    } else if (path != null && path.startsWith("/stalker_portal")) {
                        input.setError("Enter the KostyKast media server address here. "
                                + "The Portal URL goes in Portal settings.");
                    } else {
                        input.setError("Enter a KostyKast media server address beginning with https://.");
                    }
                    return;
                }
                // Input is disabled during the check so the address cannot change under it.
                connect.setEnabled(false);
                input.setEnabled(false);
                dialog.setMessage("Checking the media server…");
                new Thread(() -> {
                    String problem = checkMediaServer(origin);
                    runOnUiThread(() -> {
                        // The dialog may have closed while the check ran; then the result is
                        // discarded.
                        if (!dialog.isShowing() || isFinishing()) return;
                        if (problem == null) {
                            // Dismissed before setServer so configuring is cleared before the
                            // rebuild.
                            dialog.dismiss();
                            setServer(origin);
                        } else {
                            input.setEnabled(true);
                            input.setError(problem);
                            dialog.setMessage(problem);
                            connect.setEnabled(true);
                            connect.requestFocus();
                        }
                    });
                }, "kostykast-server-check").start();
            });
        });
        dialog.show();
    }

    private void setServer(String origin) {
        dismissFullVideo();
        server = origin;
        // The mode flag always follows the origin, but the origin is written only when non-empty,
        // so choosing bundled mode keeps the last server for the next setup.
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("legacy-server-mode", !origin.isEmpty());
        if (!origin.isEmpty()) editor.putString("origin", origin);
        editor.apply();
        // Rebuilds with the setup fragment whenever a server was chosen.
        buildWeb(!origin.isEmpty());
    }

    private void dismissFullVideo() {
        if (fullVideo == null) return;
        // Fields are cleared before the callback runs, so a re-entrant onHideCustomView finds no
        // fullscreen view and returns.
        frame.removeView(fullVideo); fullVideo = null;
        WebChromeClient.CustomViewCallback callback = fullCallback; fullCallback = null;
        web.setVisibility(View.VISIBLE); web.requestFocus();
        if (callback != null) callback.onCustomViewHidden();
    }

    @Override protected void onPause() {
        // The permission dialog pauses the activity; ending the session then would discard the
        // pending request.
        if (!requestingVoicePermission) {
            finishVoiceSearch("", "");
        }
        if (web != null) {
            // Lets the page react to going into the background.
            web.evaluateJavascript("document.dispatchEvent(new Event('kostykast-background'))", null);
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Ends voice and fullscreen state before the WebView is destroyed, since both reference
        // it.
        finishVoiceSearch("", "");
        dismissFullVideo();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
