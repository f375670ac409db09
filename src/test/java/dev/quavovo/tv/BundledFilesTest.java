/*
 * Checks, through Pages.fetch, how the activity's WebViewClient answers subresource requests for
 * the bundled files on the local origin: the page with its security headers, the script with its
 * type and charset, refused paths and methods, and byte ranges of the video clip. Each test
 * launches a new activity and hands requests straight to shouldInterceptRequest, so no page load
 * or network takes part.
 */
package dev.quavovo.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the bundled files as TvActivity's WebViewClient answers them. */
@RunWith(RobolectricTestRunner.class)
public class BundledFilesTest {
    private WebView web;

    /**
     * A new activity for each test, so nothing served or cached by one test's client carries into
     * the next.
     */
    @Before public void start() throws Exception {
        web = Pages.web(Launcher.launch().get());
    }

    @Test public void pageAndScriptWithTheirTypes() throws Exception {
        WebResourceResponse index = Pages.fetch(web, "GET", Pages.DEMO + "/");
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        // The CSP header is expected on the HTML page; the script response below must carry none.
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
        assertEquals("nosniff", index.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(Pages.text(index).contains("<script src=\"app.js\" defer></script>"));
        WebResourceResponse script = Pages.fetch(web, "GET", Pages.DEMO + "/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
        assertEquals(null, script.getResponseHeaders().get("Content-Security-Policy"));
    }

    @Test public void refusesOtherMethodsAndPaths() {
        // Each must give 404: a file that is not there, a path with a dot-dot segment, a path
        // repeating the assets folder's name, and a hidden directory.
        for (String path : new String[] {"/missing.js", "/a/../index.html", "/web/index.html", "/.hidden/app.js"}) {
            assertEquals(path, 404, Pages.fetch(web, "GET", Pages.DEMO + path).getStatusCode());
        }
        assertEquals(404, Pages.fetch(web, "POST", Pages.DEMO + "/").getStatusCode());
    }

    @Test public void clipAnswersByteRanges() throws Exception {
        // The expected bytes come from the source tree by a relative path, so the test must run
        // with the project root as its working directory.
        byte[] clip = Files.readAllBytes(Path.of("src/main/assets/web/offline.mp4"));
        String url = Pages.DEMO + "/offline.mp4";
        WebResourceResponse whole = Pages.fetch(web, "GET", url);
        assertEquals(200, whole.getStatusCode());
        assertEquals("video/mp4", whole.getMimeType());
        assertEquals(String.valueOf(clip.length), whole.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(clip, Pages.bytes(whole));

        // The header name is lowercase here and capitalised below, so the range lookup must ignore
        // case. The range is inclusive: bytes=100-199 is 100 bytes, copyOfRange(clip, 100, 200).
        WebResourceResponse part = Pages.fetch(web, "GET", url, "range", "bytes=100-199");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-199/" + clip.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 100, 200), Pages.bytes(part));
        // A suffix range: bytes=-500 asks for the last 500 bytes, from clip.length - 500 through
        // clip.length - 1.
        WebResourceResponse tail = Pages.fetch(web, "GET", url, "Range", "bytes=-500");
        assertArrayEquals(Arrays.copyOfRange(clip, clip.length - 500, clip.length), Pages.bytes(tail));
        // An end past the file is clipped to the last byte: for a 1000-byte clip,
        // bytes=990-99999999 answers bytes 990-999/1000.
        assertEquals("bytes " + (clip.length - 10) + "-" + (clip.length - 1) + "/" + clip.length,
                Pages.fetch(web, "GET", url, "Range", "bytes=" + (clip.length - 10) + "-99999999").getResponseHeaders().get("Content-Range"));

        // Each is unsatisfiable: a start at the length, an end before the start, an empty suffix,
        // and a unit other than bytes. The 416 still names the full length after the asterisk.
        for (String range : new String[] {"bytes=" + clip.length + "-", "bytes=500-100", "bytes=-0", "items=0-1"}) {
            WebResourceResponse refused = Pages.fetch(web, "GET", url, "Range", range);
            assertEquals(range, 416, refused.getStatusCode());
            assertEquals("bytes */" + clip.length, refused.getResponseHeaders().get("Content-Range"));
        }
        // HEAD gets the status and the range's Content-Length, 10 for bytes 0-9, but an empty
        // body.
        WebResourceResponse head = Pages.fetch(web, "HEAD", url, "Range", "bytes=0-9");
        assertEquals(206, head.getStatusCode());
        assertEquals("10", head.getResponseHeaders().get("Content-Length"));
        assertEquals(0, Pages.bytes(head).length);
    }
}
