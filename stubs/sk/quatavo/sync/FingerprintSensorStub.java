/*
 * Stand-in for the phone's fingerprint sensor: Robolectric's ShadowBiometricPrompt, whose success
 * result carries no CryptoObject, with authenticate handing the caller's CryptoObject back on
 * success as the phone does. Tests choose it with @Config(shadows = FingerprintSensorStub.class) and
 * play the finger with ShadowBiometricPrompt's static methods.
 */
package sk.quatavo.sync;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class FingerprintSensorStub extends ShadowBiometricPrompt {
  @Implementation @Override protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, signal, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override public void onAuthenticationError(int code, CharSequence text) { callback.onAuthenticationError(code, text); }
      @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult ignored) {
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
      }
    });
  }
}
