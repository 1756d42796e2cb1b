package sk.quatavo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sk.quatavo.sync.Start.request;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void servesOnlyThePageFromItsOrigin() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
    // The activity loads the origin root at start.
    assertEquals("https://quatavo.invalid/", Shadows.shadowOf(web).getLastLoadedUrl());

    WebResourceResponse page = client.shouldInterceptRequest(web, request("GET", "https://quatavo.invalid/", true));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // These exact headers, no more and no fewer, are expected on the page.
    assertEquals(Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff",
        "X-Frame-Options", "DENY", "Referrer-Policy", "no-referrer"), page.getResponseHeaders());
    WebResourceResponse script = client.shouldInterceptRequest(web, request("GET", "https://quatavo.invalid/app.mjs", false));
    assertEquals(200, script.getStatusCode());
    assertEquals("text/javascript", script.getMimeType());

    // An unknown file, another port and plain http each get 403.
    for (String url : new String[] {"https://quatavo.invalid/secret.txt", "https://quatavo.invalid:8443/",
        "http://quatavo.invalid/"}) {
      assertEquals(url, 403, client.shouldInterceptRequest(web, request("GET", url, true)).getStatusCode());
    }
    assertEquals(403, client.shouldInterceptRequest(web, request("POST", "https://quatavo.invalid/", true)).getStatusCode());
    // A request to another host gives null with the flag false, so the WebView fetches it itself,
    // but 403 with the flag true.
    assertNull(client.shouldInterceptRequest(web, request("GET", "https://abc.supabase.co/rest/v1/x", false)));
    assertEquals(403, client.shouldInterceptRequest(web, request("GET", "https://abc.supabase.co/", true)).getStatusCode());
    // True keeps the WebView from navigating to another site.
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://example.invalid/", true)));
  }
}
