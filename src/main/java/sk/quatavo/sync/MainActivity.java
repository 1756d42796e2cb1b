/*
 * Hosts a bundled web app in a WebView and exposes a JavaScript bridge named QuatavoAndroid for
 * biometric unlock, spreadsheet reading, encrypted-backup saving and clipboard copying. Requests
 * are served only from packaged assets on the app origin, plus non-main-frame requests to Supabase
 * hosts. Biometric unlock keeps a password encrypted under an AndroidKeyStore AES-GCM key that
 * needs a strong biometric for each use; the prompt hands the decrypted password back to the page.
 * The fields biometricPrompt, unlockPending, coveredInBackground, picker and pendingBackup are
 * shared state. They are changed on the UI thread and decide whether a prompt may start and
 * whether the content is hidden while in the background.
 */
package sk.quatavo.sync;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import sk.quatavo.WorkbookReader;

public final class MainActivity extends Activity {
  private static final String ORIGIN = "https://quatavo.invalid";
  /**
   * Request code for the file chooser; onActivityResult uses it to route the result to picker.
   */
  private static final int CHOOSE = 51;
  /**
   * Request code for the backup save dialog; onActivityResult pairs it with pendingBackup.
   */
  private static final int SAVE = 52;
  private static final String ALIAS = "quatavo-biometric-v1";
  /**
   * Allowlist of asset names that may be served, each with its MIME type; any other path on the
   * app origin gets a 403.
   */
  private static final Map<String, String> TYPES = Map.of(
      "index.html", "text/html", "style.css", "text/css", "icon.svg", "image/svg+xml",
      "app.mjs", "text/javascript", "vault.mjs", "text/javascript", "cloud.mjs", "text/javascript");
  /**
   * Runs delayed clipboard clearing on the main thread.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private WebView web;
  /**
   * Open file-chooser callback; non-null while the system picker is showing.
   */
  private ValueCallback<Uri[]> picker;
  /**
   * Backup text held between opening the save dialog and receiving its result; non-null also means
   * a save dialog is open.
   */
  private String pendingBackup;
  /**
   * Cancellation signal of the running biometric prompt, or null when none runs. Callbacks compare
   * against it to ignore prompts that are stale.
   */
  private CancellationSignal biometricPrompt;
  /**
   * Set when the page asked to unlock but the prompt could not start yet, for example without
   * window focus.
   */
  private boolean unlockPending;
  /**
   * True after onStop hid the content; it blocks prompts until onResume reveals the WebView again.
   */
  private boolean coveredInBackground;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE blocks screenshots and keeps window content out of the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // Asset access goes through shouldInterceptRequest rather than file URLs, so file access stays
    // off. Content access stays on, which the content URIs returned by the chooser may rely on.
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(true);
    web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    web.getSettings().setSaveFormData(false);
    // Excludes the WebView and all its descendants from the autofill framework.
    web.setImportantForAutofill(WebView.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    web.addJavascriptInterface(new Host(), "QuatavoAndroid");
    web.setWebViewClient(new WebViewClient() {
      // Serves only the bundled assets from the app origin; everything else except
      // subresource requests to Supabase is blocked.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        if (!"https".equals(u.getScheme())) return blocked();
        // Port -1 means no explicit port; the origin with any written port falls through and is
        // blocked.
        if ("quatavo.invalid".equals(u.getHost()) && u.getPort() == -1) {
          String path = u.getPath();
          // Maps "/" to index.html and "/app.mjs" to "app.mjs". A nested path such as "/a/b"
          // becomes "a/b", and a null path becomes "". Neither is in TYPES, so both are blocked.
          String name = "/".equals(path) ? "index.html" : (path == null ? "" : path.substring(1));
          if (!TYPES.containsKey(name) || !"GET".equals(request.getMethod())) return blocked();
          try {
            // no-store keeps assets out of the HTTP cache; the other headers stop MIME sniffing,
            // framing and referrer leakage.
            return new WebResourceResponse(TYPES.get(name), "UTF-8", 200, "OK",
                Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff",
                    "X-Frame-Options", "DENY", "Referrer-Policy", "no-referrer"),
                getAssets().open(name));
          } catch (Exception ignored) {
            return blocked();
          }
        }
        // Returning null lets the WebView load normally, but only for subresources on a single
        // lowercase alphanumeric label under supabase.co. A main-frame load to those hosts is
        // still blocked.
        if (!request.isForMainFrame() && u.getHost() != null
            && u.getHost().matches("[a-z0-9]+\\.supabase\\.co")) return null;
        return blocked();
      }
      // Returning true cancels every navigation the page attempts, so it can never leave the
      // loaded origin.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Answers any earlier request with null first, so a chooser callback is never left
        // unresolved when a new one replaces it.
        if (picker != null) picker.onReceiveValue(null);
        picker = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(intent, CHOOSE); } catch (Exception ignored) {
          picker = null; callback.onReceiveValue(null);
        }
        // True tells the WebView the app handles this chooser; the callback is resolved later in
        // onActivityResult or onDestroy.
        return true;
      }
    });
    setContentView(web);
    web.loadUrl(ORIGIN + "/");
  }

  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Map.of(), new ByteArrayInputStream(new byte[0]));
  }
  /**
   * evaluateJavascript must run on the UI thread. Scripts are dropped once the activity is
   * finishing or destroyed, or after onDestroy has set web to null.
   */
  private void runScript(String code) {
    runOnUiThread(() -> {
      if (!isFinishing() && !isDestroyed() && web != null) web.evaluateJavascript(code, null);
    });
  }
  /**
   * The optional call makes this a no-op when the page has not defined quatavoInfo.
   */
  private void inform(String message) { runScript("window.quatavoInfo?.(" + WorkbookReader.quote(message) + ")"); }
  private SharedPreferences biometricSettings() { return getSharedPreferences("biometric", MODE_PRIVATE); }
  private KeyStore keyStore() throws Exception {
    // AndroidKeyStore must be loaded, with null parameters, before entries can be read or deleted.
    KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); return store;
  }
  /**
   * Removes the stored IV and ciphertext and the key together, so a stale half of the pair is
   * never left behind; a failed key deletion is ignored.
   */
  private void clearBiometric() {
    biometricSettings().edit().clear().apply();
    try { keyStore().deleteEntry(ALIAS); } catch (Exception ignored) {}
  }
  private void startPendingUnlock() {
    // A prompt starts only with window focus, visible content and no prompt already running. The
    // flag is cleared before prompt() so each request gives one attempt.
    if (!unlockPending || !hasWindowFocus() || coveredInBackground || biometricPrompt != null) return;
    unlockPending = false;
    prompt(null);
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) startPendingUnlock();
  }
  // With a password, enrolls a new key and stores the encrypted password; without one, decrypts it to unlock.
  private void prompt(String enrolledPassword) {
    // Rejects a second prompt while one runs, and any prompt while hidden or shutting down.
    if (biometricPrompt != null || coveredInBackground || isFinishing() || isDestroyed()) return;
    boolean enroll = enrolledPassword != null;
    int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    int ready = getSystemService(BiometricManager.class).canAuthenticate(authenticators);
    if (ready != BiometricManager.BIOMETRIC_SUCCESS) {
      inform(ready == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
          ? "Najprv pridaj odtlačok v nastaveniach zabezpečenia telefónu."
          : "Biometria momentálne nie je dostupná. Použi hlavné heslo.");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      if (enroll) {
        // Enrolling first wipes any earlier key and ciphertext, so a failed enrollment leaves
        // biometric unlock off.
        clearBiometric();
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key needs strong-biometric authentication for every use (timeout 0). It becomes
        // invalid when biometrics are enrolled later, which surfaces as
        // KeyPermanentlyInvalidatedException in the catch below.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256)
            .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG).build());
        // For encryption the keystore picks a fresh IV at init; it is read from the cipher after
        // success and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
      } else {
        SecretKey key = (SecretKey) keyStore().getKey(ALIAS, null);
        String iv = biometricSettings().getString("iv", null);
        // A missing key or IV means enrollment never finished or was wiped, so the remains are
        // cleared and the user is told to re-enable it.
        if (key == null || iv == null) {
          clearBiometric();
          inform("Odomykanie odtlačkom treba znova zapnúť v časti Dáta.");
          return;
        }
        // Decryption reuses the stored IV with a 128-bit GCM tag; the cipher is only usable once
        // the biometric prompt authenticates it.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      }
      CancellationSignal signal = new CancellationSignal();
      BiometricPrompt prompt = new BiometricPrompt.Builder(this)
          .setTitle(enroll ? "Zapnúť odomykanie odtlačkom" : "Odomknúť Heslovník")
          .setSubtitle("Prilož prst na snímač.")
          .setAllowedAuthenticators(authenticators)
          .setConfirmationRequired(false)
          .setNegativeButton("Použiť hlavné heslo", getMainExecutor(), (dialog, ignored) -> {
                // Ignores taps from a prompt that onStop or onDestroy has already cancelled or
                // replaced.
                if (biometricPrompt != signal) return;
                biometricPrompt = null; signal.cancel();
                if (enroll) clearBiometric();
              })
          .build();
      // Set before authenticate so every callback can check that it still belongs to the current
      // prompt.
      biometricPrompt = signal;
      prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), signal, getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationError(int code, CharSequence text) {
              if (biometricPrompt != signal) return; biometricPrompt = null;
              if (enroll) clearBiometric();
              // User cancellation and system cancellation, such as the signal.cancel in onStop,
              // end quietly; other errors show a message.
              if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                  && code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                inform("Odtlačok nie je dostupný. Použi hlavné heslo.");
              }
            }
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              if (biometricPrompt != signal) return; biometricPrompt = null;
              // A result arriving after the content was hidden is dropped, so the password is not
              // handed to the page in the background.
              if (coveredInBackground || isFinishing()) return;
              Cipher done = result.getCryptoObject().getCipher();
              try {
                if (enroll) {
                  // The plaintext bytes are zeroed in the finally clause once encrypted or handed
                  // to the page.
                  byte[] plain = enrolledPassword.getBytes(StandardCharsets.UTF_8);
                  try {
                    biometricSettings().edit()
                        .putString("iv", Base64.encodeToString(done.getIV(), Base64.NO_WRAP))
                        .putString("cipher", Base64.encodeToString(done.doFinal(plain), Base64.NO_WRAP)).apply();
                  } finally { Arrays.fill(plain, (byte) 0); }
                  inform("Odomykanie odtlačkom je zapnuté.");
                } else {
                  String encoded = biometricSettings().getString("cipher", "");
                  byte[] plain = done.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
                  try { runScript("window.quatavoUnlock?.(" + WorkbookReader.quote(
                        new String(plain, StandardCharsets.UTF_8)) + ")"); }
                  finally { Arrays.fill(plain, (byte) 0); }
                }
              } catch (Exception ignored) {
                // A doFinal failure, such as a GCM tag mismatch or bad ciphertext, discards the
                // stored data so the next attempt re-enrolls.
                clearBiometric(); inform("Odomykanie odtlačkom treba znova nastaviť.");
              }
            }
          });
    } catch (KeyPermanentlyInvalidatedException ignored) {
      biometricPrompt = null; clearBiometric();
      inform("Odomykanie odtlačkom treba znova zapnúť v časti Dáta.");
    } catch (Exception ignored) {
      // An unlock failure that is not invalidation keeps the stored key for a later try; only a
      // half-made enrollment is cleared.
      biometricPrompt = null; if (enroll) clearBiometric();
      inform("Odomykanie odtlačkom sa teraz nepodarilo spustiť. Použi hlavné heslo.");
    }
  }
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Hands the page one URI, or null on cancel, and clears picker first so a re-entrant chooser
    // starts fresh.
    if (code == CHOOSE && picker != null) {
      ValueCallback<Uri[]> callback = picker; picker = null;
      callback.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null
          ? new Uri[] { data.getData() } : null);
    }
    if (code == SAVE && pendingBackup != null) {
      String backup = pendingBackup; pendingBackup = null;
      if (result == RESULT_OK && data != null && data.getData() != null) {
        // Mode "wt" truncates an existing file, so a shorter backup leaves no tail of the old one.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (output == null) throw new IllegalStateException();
          output.write(backup.getBytes(StandardCharsets.UTF_8));
          inform("Šifrovaná záloha uložená.");
        } catch (Exception ignored) { inform("Zálohu sa nepodarilo uložiť."); }
      }
    }
  }
  // Hides the content while in background unless a system picker opened by the app is showing.
  @Override protected void onStop() {
    super.onStop();
    // Only a system picker or save dialog opened by the app leaves the content visible; any other
    // trip to the background hides it.
    if (picker == null && pendingBackup == null) {
      coveredInBackground = true;
      unlockPending = false;
      // biometricPrompt is cleared before cancel, so the resulting error callback fails its guard
      // and does nothing more.
      if (biometricPrompt != null) { CancellationSignal signal = biometricPrompt; biometricPrompt = null; signal.cancel(); }
      web.setVisibility(WebView.INVISIBLE);
    }
  }
  @Override protected void onResume() {
    super.onResume();
    if (!coveredInBackground) return;
    // The page gets to run its idle check, which may lock it, before the content becomes visible
    // again; the reveal waits for that script's callback.
    web.evaluateJavascript("window.quatavoCheckIdle?.()", value -> {
      if (isFinishing() || isDestroyed() || web == null) return;
      coveredInBackground = false;
      web.setVisibility(WebView.VISIBLE);
      startPendingUnlock();
    });
  }
  @Override public void onBackPressed() {
    // The result comes back as JSON text, so an open vault with its gate hidden reads "true". In
    // that case back locks the app; any other result, including a script failure, finishes the
    // activity.
    web.evaluateJavascript("document.getElementById('gate').hidden", value -> {
      if ("true".equals(value)) runScript("window.quatavoLock?.()");
      else finish();
    });
  }
  @Override protected void onDestroy() {
    if (biometricPrompt != null) biometricPrompt.cancel();
    if (picker != null) picker.onReceiveValue(null);
    // Setting web to null makes later runScript calls and pending evaluate callbacks do nothing.
    web.destroy(); web = null; super.onDestroy();
  }

  /**
   * Bridge methods run on a WebView background thread; the methods that touch activity state move
   * that work to the UI thread.
   */
  public final class Host {
    @JavascriptInterface public boolean hasBiometric() {
      // Checks only that a ciphertext is stored; whether the key is still valid shows up at the
      // next prompt.
      return biometricSettings().contains("cipher");
    }
    @JavascriptInterface public void enrollBiometric(String password) {
      runOnUiThread(() -> prompt(password));
    }
    @JavascriptInterface public void unlockBiometric() {
      runOnUiThread(() -> {
        if (biometricPrompt != null) return;
        // The prompt may wait for window focus or the end of the hidden state; startPendingUnlock
        // runs again from onWindowFocusChanged and onResume.
        unlockPending = true;
        startPendingUnlock();
      });
    }
    @JavascriptInterface public void forgetBiometric() { clearBiometric(); }

    @JavascriptInterface public String readWorkbook(String name, String encoded) {
      // Lengths are checked before decoding, so oversized input is never allocated. Base64 gives 3
      // bytes per 4 characters, so 13,333,336 characters decode to at most about 10,000,002 bytes.
      if (encoded.length() > 13_333_336 || name.length() > 512) return "{\"error\":\"Súbor je príliš veľký.\"}";
      try {
        // The result is always a JSON string, either the workbook output or an error object, and
        // the decoded bytes are zeroed afterward.
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        try { return WorkbookReader.read(name, data); }
        finally { Arrays.fill(data, (byte) 0); }
      } catch (Exception ignored) { return "{\"error\":\"Súbor sa nepodarilo načítať. Skontroluj formát tabuľky.\"}"; }
    }
    @JavascriptInterface public void saveBackup(String filename, String json) {
      // Backups over the size limit are dropped without a message.
      if (json.length() > 1_000_000) return;
      runOnUiThread(() -> {
        // Only one save dialog at a time; a second request while one is open is ignored.
        if (pendingBackup != null) return;
        pendingBackup = json;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, filename);
        try { startActivityForResult(intent, SAVE); }
        catch (Exception ignored) { pendingBackup = null; inform("Výber súboru zlyhal."); }
      });
    }
    // Copies as sensitive and clears the clipboard after 30 s if it still holds this clip or, as in
    // the background where the description reads null, if that can't be told.
    @JavascriptInterface public void copy(String value) {
      runOnUiThread(() -> {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // A random label marks this exact clip, so the timer leaves alone a clip that it can read
        // and that was copied since.
        String label = "Heslovník " + UUID.randomUUID();
        ClipData clip = ClipData.newPlainText(label, value);
        PersistableBundle extras = new PersistableBundle();
        // The sensitive flag asks the system to hide the clip's contents in clipboard previews.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(clip);
        timer.postDelayed(() -> {
          ClipDescription current = clipboard.getPrimaryClipDescription();
          if (current == null || label.contentEquals(current.getLabel())) clipboard.clearPrimaryClip();
        }, 30_000);
      });
    }
  }
}
