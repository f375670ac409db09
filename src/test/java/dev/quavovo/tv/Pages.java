package dev.quavovo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Test helpers: the activity's views, and requests sent the way the WebView sends them. */
final class Pages {
    static final String DEMO = "https://appassets.androidplatform.net";

    private Pages() {}

    /** The first view of the given type in the activity's frame, or null. */
    static <T extends View> T find(TvActivity activity, Class<T> type) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
        }
        return null;
    }

    static WebView web(TvActivity activity) {
        return find(activity, WebView.class);
    }

    /** Starts a stand-in as the README does (java stubs/NAME.java 0) and returns its process and the lines it printed first. */
    static Process stub(String name, String[] printed) throws IOException {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (int i = 0; i < printed.length; i++) printed[i] = reader.readLine();
        return process;
    }

    /** Calls a bridge method as the page does; the bridges are objects of anonymous classes. */
    static void call(Object bridge, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            method.invoke(bridge, args);
            return;
        }
        throw new NoSuchMethodException(name);
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    /** What TvActivity's WebViewClient answers for a subresource request; header names and values alternate. */
    static WebResourceResponse fetch(WebView web, String method, String url, String... headers) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url, false, headers));
    }

    static String text(WebResourceResponse response) throws IOException {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    static byte[] bytes(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
