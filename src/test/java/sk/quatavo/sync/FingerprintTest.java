/*
 * Tests fingerprint unlock through MainActivity.Host, with FingerprintSensorStub as the prompt
 * shadow and AndroidKeyStoreStub as the key store. enrollBiometric and unlockBiometric each start
 * a prompt. finger() then completes it, and the result reaches the page as script: quatavoInfo for
 * messages and quatavoUnlock for the stored password. What is enrolled ends up as iv and cipher
 * entries in the biometric preferences, under the keystore alias quatavo-biometric-v1.
 */
package sk.quatavo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import sk.quatavo.WorkbookReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerprintSensorStub.class)
public class FingerprintTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private MainActivity.Host host;

  @Before public void open() {
    // Installed before the activity is built, so any AndroidKeyStore lookup it makes finds the
    // in-memory provider.
    AndroidKeyStoreStub.install();
    // Window focus is given as on a screen in front of the user.
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    host = (MainActivity.Host) Shadows.shadowOf(web).getJavascriptInterface("QuatavoAndroid");
  }

  private String page() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return Shadows.shadowOf(web).getLastEvaluatedJavascript();
  }
  private static String info(String message) { return "window.quatavoInfo?.(" + WorkbookReader.quote(message) + ")"; }
  private SharedPreferences settings() { return activity.getSharedPreferences("biometric", Context.MODE_PRIVATE); }
  private void finger() {
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }
  /**
   * The quote and the accented letter check that the password returns to the page intact and
   * correctly escaped.
   */
  private void enable() { host.enrollBiometric("tajné \"heslo\""); finger(); }

  @Test public void enableStoresThePasswordUnderTheKey() {
    enable();
    assertEquals(info("Odomykanie odtlačkom je zapnuté."), page());
    assertTrue(settings().contains("iv"));
    assertTrue(settings().contains("cipher"));
    assertTrue(host.hasBiometric());
  }

  @Test public void unlockHandsThePasswordToThePage() {
    enable();
    host.unlockBiometric();
    finger();
    assertEquals("window.quatavoUnlock?.(" + WorkbookReader.quote("tajné \"heslo\"") + ")", page());
  }

  @Test public void forgetClearsSettingsAndKey() throws Exception {
    enable();
    host.forgetBiometric();
    assertFalse(host.hasBiometric());
    assertTrue(settings().getAll().isEmpty());
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Forgetting also deletes the key from the keystore.
    assertNull(store.getKey("quatavo-biometric-v1", null));
    host.unlockBiometric();
    assertEquals(info("Odomykanie odtlačkom treba znova zapnúť v časti Dáta."), page());
  }

  @Test public void noPromptWithoutAFingerOrSensor() {
    ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
    // No enrolled finger and an unavailable sensor each give their own message and open no prompt.
    manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    host.enrollBiometric("x");
    assertEquals(info("Najprv pridaj odtlačok v nastaveniach zabezpečenia telefónu."), page());
    manager.setAuthenticatorType(0);
    manager.setCanAuthenticate(false);
    host.enrollBiometric("x");
    assertEquals(info("Biometria momentálne nie je dostupná. Použi hlavné heslo."), page());
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test public void promptErrorsLeaveNothingStored() {
    host.enrollBiometric("x");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
    // A cancel by the user evaluates no script at all, while a lockout shows a message. Neither
    // stores anything.
    assertNull(page());
    assertFalse(host.hasBiometric());
    host.enrollBiometric("x");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
    assertEquals(info("Odtlačok nie je dostupný. Použi hlavné heslo."), page());
    assertFalse(host.hasBiometric());
  }

  @Test public void unlockStartsOnePromptAndOnlyWhileShown() {
    enable();
    host.unlockBiometric();
    BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
    host.unlockBiometric();
    // A second unlock while a prompt is up reuses it.
    assertSame(first, ShadowBiometricPrompt.getCurrentPrompt());

    controller.pause().stop();
    assertEquals(WebView.INVISIBLE, web.getVisibility());
    // Reset clears the shadow's current prompt, so the null below shows that the unlock asked for
    // in the background started none.
    ShadowBiometricPrompt.reset();
    host.unlockBiometric();
    controller.restart().resume();
    assertEquals("window.quatavoCheckIdle?.()", page());
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    // Once the page's idle check answers and the WebView shows again, the deferred unlock starts
    // its prompt, and the finger then unlocks.
    Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals(WebView.VISIBLE, web.getVisibility());
    finger();
    assertEquals("window.quatavoUnlock?.(" + WorkbookReader.quote("tajné \"heslo\"") + ")", page());
  }
}
