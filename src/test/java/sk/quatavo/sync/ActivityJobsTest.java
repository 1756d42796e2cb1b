/*
 * Drives MainActivity's JavaScript bridge the way the page would, then plays the system's side:
 * the result of a started activity, the clipboard clock, a file chooser answer, pausing and the
 * back key. Work the activity posts to the main looper only runs when the looper is idled, so
 * page() and started() idle it before reading the last evaluated script or the next started
 * activity. Each test begins with a fresh activity, a fresh WebView and the Host registered as
 * QuatavoAndroid, all set up in open().
 */
package sk.quatavo.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import sk.quatavo.WorkbookReader;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowActivity shadow;
  private WebView web;
  private MainActivity.Host host;

  @Before public void open() {
    // setup() takes the activity through create, start and resume, so the WebView and its bridge
    // exist before any test step.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadow = Shadows.shadowOf(activity);
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    host = (MainActivity.Host) Shadows.shadowOf(web).getJavascriptInterface("QuatavoAndroid");
  }

  /**
   * Returns the last script the WebView was asked to evaluate, or null if none was.
   */
  private String page() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return Shadows.shadowOf(web).getLastEvaluatedJavascript();
  }
  private Intent started() {
    page();
    // Each started activity is taken from the shadow's queue once, so a second call returns null
    // unless something new was started.
    ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
    return next == null ? null : next.intent;
  }

  @Test public void saveBackupWritesTheChosenFileOnce() throws Exception {
    File file = File.createTempFile("zaloha", ".json");
    // The file starts with longer text, so reading back exactly {"v":1} shows the old content was
    // replaced and not partly overwritten.
    Files.writeString(file.toPath(), "an older backup that is longer");
    host.saveBackup("zaloha.json", "{\"v\":1}");
    // A second save while the first dialog is pending starts no new dialog, as the null at the
    // next started() shows; only the first name and content are kept.
    host.saveBackup("druha.json", "{}");
    Intent save = started();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("application/json", save.getType());
    assertEquals("zaloha.json", save.getStringExtra(Intent.EXTRA_TITLE));
    assertNull(started());
    shadow.receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("window.quatavoInfo?.(" + WorkbookReader.quote("Šifrovaná záloha uložená.") + ")", page());
    assertEquals("{\"v\":1}", Files.readString(file.toPath()));

    host.saveBackup("zaloha.json", "{}");
    // A cancelled save leaves the file as it was.
    shadow.receiveResult(started(), Activity.RESULT_CANCELED, null);
    assertEquals("{\"v\":1}", Files.readString(file.toPath()));
    // A backup of 1,000,001 characters opens no save dialog.
    host.saveBackup("velka.json", "x".repeat(1_000_001));
    assertNull(started());
  }

  @Test public void copyIsSensitiveAndClearedAfterThirtySeconds() throws Exception {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    host.copy("heslo");
    page();
    assertEquals("heslo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    // idleFor moves the looper's clock 30 seconds ahead and runs the delayed clearing.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertFalse(clipboard.hasPrimaryClip());

    host.copy("heslo");
    page();
    // A clip set by someone else after the copy survives the delayed clearing.
    clipboard.setPrimaryClip(ClipData.newPlainText("iné", "iný text"));
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("iný text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    // In the background the system hides the description; the password is cleared all the same.
    ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.CLIPBOARD_SERVICE,
        new ClipboardManager(activity, null) { @Override public ClipDescription getPrimaryClipDescription() { return null; } });
    // The clipboard here reports no description, and the copied text is still cleared after 30
    // seconds.
    host.copy("heslo");
    page();
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertFalse(clipboard.hasPrimaryClip());
  }

  /**
   * Every chooser gets exactly one answer. Opening a new chooser while one is pending answers the
   * pending one with null, a picked document gives a one-element array, and a cancel gives null.
   */
  @Test public void fileChooserHandsThePageOneUriOrNull() {
    WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    chrome.onShowFileChooser(web, callback, null);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().getAction());
    chrome.onShowFileChooser(web, callback, null);
    Uri uri = Uri.parse("content://documents/hesla.xlsx");
    shadow.receiveResult(started(), Activity.RESULT_OK, new Intent().setData(uri));
    chrome.onShowFileChooser(web, callback, null);
    shadow.receiveResult(started(), Activity.RESULT_CANCELED, null);
    assertEquals(3, answers.size());
    assertNull(answers.get(0));
    assertArrayEquals(new Uri[] { uri }, answers.get(1));
    assertNull(answers.get(2));
  }

  @Test public void backgroundHidesTheVaultUnlessADialogIsOpen() {
    host.saveBackup("zaloha.json", "{}");
    Intent save = started();
    // While a save dialog is open, leaving the activity keeps the WebView visible.
    controller.pause().stop();
    assertEquals(WebView.VISIBLE, web.getVisibility());
    controller.restart().resume();
    shadow.receiveResult(save, Activity.RESULT_CANCELED, null);

    controller.pause().stop();
    assertEquals(WebView.INVISIBLE, web.getVisibility());
    controller.restart().resume();
    // Returning from the background asks the page whether it has been idle and keeps the WebView
    // hidden until the answer comes back; the answer false shows it again.
    assertEquals("window.quatavoCheckIdle?.()", page());
    assertEquals(WebView.INVISIBLE, web.getVisibility());
    Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(WebView.VISIBLE, web.getVisibility());
  }

  @Test public void backLocksAnOpenVaultAndOtherwiseFinishes() {
    activity.onBackPressed();
    // Back first asks whether the gate element is hidden. True locks the vault and the activity
    // stays open; false finishes the activity.
    assertEquals("document.getElementById('gate').hidden", page());
    Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals("window.quatavoLock?.()", page());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }
}
