/*
 * Launches TvActivity under Robolectric and follows one start from launcher resolution to the
 * first rendered page. It acts out the page-finished callback and the readiness script's answer by
 * hand, then checks that the ProgressBar is removed.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: started from the TV launcher, the app loads the bundled page and drops the spinner once it has rendered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherStartsTheBundledPage() throws Exception {
        // The intent is limited to this app's package, so resolution can only pick one of its own
        // activities, and the check below fails if the manifest stops tying TvActivity to the
        // leanback launcher.
        Intent leanback = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TvActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(leanback, 0).activityInfo.name);
        TvActivity activity = Launcher.launch().get();
        WebView web = Pages.web(activity);
        assertEquals(Pages.DEMO + "/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(Pages.find(activity, ProgressBar.class));
        // The document that Pages.fetch gets for the same URL must hold the root div and topbar
        // class that the readiness script later queries.
        String page = Pages.text(Pages.fetch(web, "GET", Pages.DEMO + "/"));
        assertTrue(page.contains("<div id=\"root\">") && page.contains("class=\"topbar\""));

        // Robolectric renders nothing, so the test calls onPageFinished itself. The client should
        // answer by evaluating a script that looks for "#root .topbar".
        shadowOf(web).getWebViewClient().onPageFinished(web, Pages.DEMO + "/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("#root .topbar"));
        // Handing "true" to that script's callback stands for the element being found. Only then
        // should the ProgressBar leave the view tree.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(Pages.find(activity, ProgressBar.class));
    }
}
