/*
 * Final step of PIN recovery: answers the Flutter call begun in MainActivity.recoverPin, with true
 * once MitenoClient.recoverPIN succeeds or with an internal-error message when it fails.
 */
package mn.tridumkey.sign_app_gov;

import android.util.Log;

import androidx.annotation.NonNull;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.RecoverPINResult;

class RecoverPinResultCallback implements MitenoCallback<RecoverPINResult> {

    /**
     * The PUK-validation step, whose reply and activity this step reuses so the call is answered
     * once in total.
     */
    final RecoverPinCallback callback;

    RecoverPinResultCallback(final RecoverPinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(@NonNull RecoverPINResult recoverPINResult) {
                // Answers true only; the RecoverPINResult itself is not read.
                callback.reply.success(true);
    }

    @Override
    public void onMitenoException(@NonNull MitenoException e) {
        Log.e(MainActivity.getTag(), "Failed to validate PUK", e);
        // Miteno errors keep the exception's own code, while network errors send fixed "1003";
        // both carry the internal-error text.
        callback.reply.error(
                e.getErrorCode().getCode(),
                callback.mainActivity.getString(R.string.change_pin_internal_error),
                "validatePuk onMitenoException: " + callback.mainActivity.getString(R.string.change_pin_internal_error) +  " Message: " + e.getMessage());
    }

    @Override
    public void onNetworkException(@NonNull NetworkException e) {
        Log.e(MainActivity.getTag(), "Failed to validate PUK", e);
        callback.reply.error(
                "1003",
                callback.mainActivity.getString(R.string.change_pin_internal_error),
                "validatePuk onNetworkException: " + callback.mainActivity.getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
    }
}
