/*
 * Shows the platform biometric prompt on API 28 and later and reports its outcome to a Cordova
 * callback. A recognised biometric gives success, a failed attempt gives
 * BiometricAuth.ERROR_AUTHENTICATION_FAILED, a system error passes on its id, and the negative
 * button reports the user-canceled code. Below API 28 no prompt is shown and the callback is not
 * answered.
 */
package tw.net.renneno.hongu.general.biometricprompt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

import tw.net.renneno.hongu.general.plugins.BiometricAuth;

@TargetApi(Build.VERSION_CODES.P)
public class BiometricPromptComponent {

  public void onCreate(Activity activity, final CallbackContext callback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity);
      final CancellationSignal cancellationSignal = new CancellationSignal();

      BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        //指紋驗證失敗 (例如太大力、掃描不完全)
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
          // Cancelling after one failed read dismisses the prompt, so a single bad attempt ends
          // the session rather than allowing a retry.
          cancellationSignal.cancel();
          callback.error(BiometricAuth.ERROR_AUTHENTICATION_FAILED);
        }

        @Override
        //驗證異常
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
          super.onAuthenticationError(errMsgId, errString);
          cancellationSignal.cancel();
          callback.error(errMsgId);
        }

        @Override
        //驗證成功
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          super.onAuthenticationSucceeded(result);
          cancellationSignal.cancel();
          callback.success();
        }
      };

      // Callbacks from the negative button run on the main thread, as do the authentication
      // callbacks passed below.
      Executor authExecutor = activity.getMainExecutor();

      builder.setTitle("指紋驗證")
              .setDescription("描述")
              .setNegativeButton("取消", authExecutor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  LOG.e(CordovaActivity.TAG, "Cancel button clicked");
                  // The button reports the cancel code but does not call cancel on the signal.
                  callback.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
                }
              });
      BiometricPrompt biometricPrompt = builder.build();
      biometricPrompt.authenticate(cancellationSignal, activity.getMainExecutor(), authenticationCallback);
      // The listener is attached after authenticate starts and logs whenever one of the callbacks
      // above cancels the signal.
      cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
        @Override
        public void onCancel() {
          LOG.e(CordovaActivity.TAG, "Canceled");
        }
      });
    }
  }
}
