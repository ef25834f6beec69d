/*
 * Second step of changing a PIN: receives the result of MitenoClient.changePIN started by
 * ChangePinCallback and answers that step's Flutter call, true on success and an error otherwise.
 */
package mn.tridumkey.sign_app_gov;

import android.util.Log;

import androidx.annotation.NonNull;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ChangePINResult;
import fi.cyravan.alaudacore.api.NetworkException;

class ChangePinResultCallback implements MitenoCallback<ChangePINResult> {

    /**
     * Source of the shared reply and activity, so both steps answer one Flutter result between
     * them.
     */
    final ChangePinCallback callback;

    ChangePinResultCallback(final ChangePinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(@NonNull ChangePINResult changePINResult) {
        Log.d(MainActivity.getTag(), "Change PIN success");
        // The ChangePINResult itself is not read; Flutter only gets true.
        callback.reply.success(true);
    }

    @Override
    public void onMitenoException(@NonNull MitenoException e) {
        Log.e(MainActivity.getTag(), "Failed to set new PIN", e);
        // No code gets a special message here: every Miteno error shows the internal-error text
        // with the exception's own code, and network errors send "1003".
        callback.reply.error(
                e.getErrorCode().getCode(),
                callback.mainActivity.getString(R.string.change_pin_internal_error),
                "changePin onMitenoException: " + callback.mainActivity.getString(R.string.change_pin_internal_error) +  " Message: " + e.getMessage());
    }

    @Override
    public void onNetworkException(@NonNull NetworkException e) {
        Log.e(MainActivity.getTag(), "Failed to set new PIN", e);
        callback.reply.error(
                "1003",
                callback.mainActivity.getString(R.string.change_pin_internal_error),
                "changePin onNetworkException: " + callback.mainActivity.getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
    }
}
