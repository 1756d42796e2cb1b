/*
 * The start: a stand-in for the phone's launcher. It registers the keystore stand-in, runs
 * MainActivity under Robolectric through create, start and resume, and prints the URL the WebView
 * loaded with the status, MIME type and first body line that the activity's WebViewClient serves
 * for it. Run it with `mvn -q test -Dtest=Start`; the test command does not run it.
 */
package sk.quatavo.sync;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Start {
  /** A request as the WebView would hand it to shouldInterceptRequest. */
  public static WebResourceRequest request(String method, String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void start() throws Exception {
    AndroidKeyStoreStub.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    String url = Shadows.shadowOf(web).getLastLoadedUrl();
    WebResourceResponse page = Shadows.shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, request("GET", url, true));
    try (BufferedReader body = new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8))) {
      System.out.println(url + " " + page.getStatusCode() + " " + page.getMimeType() + " " + body.readLine());
    }
  }
}
