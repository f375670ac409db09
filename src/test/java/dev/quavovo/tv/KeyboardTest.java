/*
 * Checks that editor actions from the soft keyboard are first offered to the page as a cancellable
 * Enter keydown, and that the page hears a window event when the keyboard hides. A Robolectric
 * shadow replaces WebView's input connection with a proxy that logs every call into a static list,
 * so the tests can see which calls the activity's own input connection passes on after the page
 * has answered.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Job 10: the keyboard's editor actions go to the page first, and the page hears when the keyboard closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardTest.RecordingWebView.class)
public class KeyboardTest {
    /**
     * Static because the shadow class has no handle on the test instance; start clears it before
     * each test.
     */
    private static final List<String> reached = new ArrayList<>();
    private WebView web;

    /** Gives the WebView an input connection that records what reaches it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation protected InputConnection onCreateInputConnection(EditorInfo info) {
            return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                    new Class<?>[] {InputConnection.class}, (proxy, method, args) -> {
                        // Logs the method name, plus its first argument when there is one, such as
                        // performEditorAction followed by the action code.
                        reached.add(method.getName() + (args == null ? "" : " " + args[0]));
                        // Boolean methods report success so the activity's connection never sees a
                        // refusal; all others return null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    });
        }
    }

    @Before public void start() throws Exception {
        reached.clear();
        web = Pages.web(Launcher.launch().get());
    }

    @Test public void editorActionsAreOfferedToThePageFirst() {
        InputConnection input = web.onCreateInputConnection(new EditorInfo());
        assertTrue(input.performEditorAction(EditorInfo.IME_ACTION_SEARCH));
        // The script is posted to the main looper, so it is evaluated only once the looper idles.
        ShadowLooper.idleMainLooper();
        // The injected script dispatches a cancellable Enter keydown on the search field, but only
        // when that field is not read-only.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(
                "#search:not([readonly])') && !el.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter'"));
        // The page cancelled the Enter: the keyboard's action is not performed.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Composition is finished first; the keyboard's action itself is withheld because the page
        // answered true.
        assertEquals(List.of("finishComposingText"), reached);

        input.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        ShadowLooper.idleMainLooper();
        // False means the page let Enter through, so after composition is finished the original
        // action reaches the connection.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(List.of("finishComposingText", "finishComposingText",
                "performEditorAction " + EditorInfo.IME_ACTION_NEXT), reached);
    }

    @Test public void theKeyboardClosingReachesThePage() {
        View frame = (View) web.getParent();
        WindowInsets shown = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build();
        WindowInsets gone = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build();
        // A marker script, so the test can tell whether the next inset change evaluates anything.
        web.evaluateJavascript("typed", null);
        // Hidden insets without a shown keyboard before them dispatch nothing; the marker stays
        // last.
        frame.dispatchApplyWindowInsets(gone);
        assertEquals("typed", shadowOf(web).getLastEvaluatedJavascript());
        frame.dispatchApplyWindowInsets(shown);
        // Only a shown-then-hidden change fires the event.
        frame.dispatchApplyWindowInsets(gone);
        assertEquals("window.dispatchEvent(new Event('kostykast-ime-hidden'))", shadowOf(web).getLastEvaluatedJavascript());
    }
}
