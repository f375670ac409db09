package dev.quavovo.tv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the Android host here. Launches the activity the manifest gives for
 * MAIN/LAUNCHER, as the launcher does, and prints the URL its WebView loads, the bridges it
 * exposes and what that URL serves. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Resolves and starts the launcher activity as the home screen does. */
    @SuppressWarnings("unchecked")
    static ActivityController<TvActivity> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (ActivityController<TvActivity>) (ActivityController<?>)
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
    }

    @Test public void start() throws Exception {
        WebView web = Pages.web(launch().get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("WebView loads: " + url);
        StringBuilder bridges = new StringBuilder();
        for (String name : new String[] {"KostyKastPortal", "KostyKastDisplay", "KostyKastKeyboard", "KostyKastVoice"}) {
            if (shadowOf(web).getJavascriptInterface(name) != null) bridges.append(' ').append(name);
        }
        System.out.println("Bridges:" + bridges);
        WebResourceResponse page = Pages.fetch(web, "GET", url);
        assertNotNull(page);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8))) {
            System.out.println("Serves: " + page.getStatusCode() + " " + page.getMimeType() + ", " + reader.readLine());
        }
    }
}
