/*
 * The page's way to a Stalker portal. The bundled page cannot call a plain-http portal itself (its
 * CSP allows fetch only from the local origin, and the portal wants set-top-box headers), so it
 * asks for `/portal/...` on the local origin and TvActivity hands those requests here. The portal
 * URL and MAC address the user entered are kept in the same preferences as the server origin and
 * exposed to the page as the KostyKastPortal bridge.
 */
package dev.quavovo.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PortalTransport {
    private final SharedPreferences preferences;

    PortalTransport(Context context) {
        preferences = context.getSharedPreferences("quavovo", Context.MODE_PRIVATE);
    }

    /**
     * The saved connection, so Portal settings can be prefilled; both values are "" until
     * connect succeeds once.
     */
    @JavascriptInterface public String connection() {
        try {
            return new JSONObject()
                    .put("url", preferences.getString("portal-url", ""))
                    .put("mac", preferences.getString("portal-mac", ""))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" once both values are saved, or a message for the user; nothing is saved when a
     * value is refused.
     */
    @JavascriptInterface public String connect(String url, String mac) {
        url = url == null ? "" : url.trim();
        mac = mac == null ? "" : mac.trim();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ((!"http".equals(scheme) && !"https".equals(scheme)) || uri.getHost() == null) {
            return "Enter the Portal URL beginning with http:// or https://.";
        }
        if (!mac.matches("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return "Enter the MAC address as six pairs of hex digits, like 00:1A:79:12:34:56.";
        }
        preferences.edit().putString("portal-url", url).putString("portal-mac", mac).apply();
        return "";
    }

    boolean handles(String path) {
        return path != null && path.startsWith("/portal/");
    }

    /**
     * Blocking; shouldInterceptRequest runs it off the UI thread. The portal's API is the saved
     * URL with its ending "c/" (the set-top-box page) replaced by "server/load.php".
     */
    WebResourceResponse serve(WebResourceRequest req) {
        String url = preferences.getString("portal-url", "");
        String mac = preferences.getString("portal-mac", "");
        Uri uri = req.getUrl();
        if (url.isEmpty() || mac.isEmpty()) return empty(404, "Not Found");
        String target = null;
        if ("/portal/load.php".equals(uri.getPath())) {
            target = url.replaceFirst("/(?:c/?)?$", "") + "/server/load.php"
                    + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        } else if ("/portal/play".equals(uri.getPath())) {
            String stream = uri.getQueryParameter("url");
            if (stream != null && stream.matches("(?i)https?://.+")) target = stream;
        }
        if (target == null) return empty(404, "Not Found");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // What a MAG set-top box sends; portals identify the subscriber by the mac cookie.
            connection.setRequestProperty("Cookie", "mac=" + mac + "; stb_lang=en; timezone=UTC");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) "
                    + "AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
            connection.setRequestProperty("X-User-Agent", "Model: MAG250; Link: WiFi");
            for (Map.Entry<String, String> header : req.getRequestHeaders().entrySet()) {
                if ("authorization".equalsIgnoreCase(header.getKey()) || "range".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String contentType = connection.getContentType();
            // "video/mp4" or "application/json; charset=utf-8" split into type and charset.
            String[] type = (contentType == null ? "application/octet-stream" : contentType).split(";\\s*charset=", 2);
            Map<String, String> headers = new HashMap<>();
            // A ranged answer keeps its Content-Range, so the player can seek in the stream.
            String range = connection.getHeaderField("Content-Range");
            if (range != null) headers.put("Content-Range", range);
            String reason = connection.getResponseMessage();
            return new WebResourceResponse(type[0], type.length > 1 ? type[1] : null, code, reason == null || reason.isEmpty() ? "OK" : reason,
                    headers, body == null ? new ByteArrayInputStream(new byte[0]) : body);
        } catch (IOException e) {
            return empty(502, "Bad Gateway");
        }
    }

    private static WebResourceResponse empty(int code, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", code, reason,
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
