/*
 * First step of recovering PINs with a PUK: receives the outcome of validating the PUK and, on
 * success, calls MitenoClient.recoverPIN with the new PINs and that result, leaving the final
 * answer to RecoverPinResultCallback. If the validation fails, the Flutter call gets an error
 * here. WRONG_PIN and PIN_BLOCKED get their own messages, and every other code gets the
 * internal-error text.
 */
package mn.tridumkey.sign_app_gov;

import android.util.Log;

import androidx.annotation.NonNull;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoClient;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.ValidatePUKResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

class RecoverPinCallback implements MitenoCallback<ValidatePUKResult> {
    /**
     * Raw list of PIN objects built by MainActivity.recoverPin, one per key, passed to recoverPIN
     * unchanged.
     */
    final List pins;
    final MethodChannel.Result reply;
    final MainActivity mainActivity;

    RecoverPinCallback(final MainActivity activity, final List pins, final MethodChannel.Result reply) {
        this.mainActivity = activity;
        this.pins = pins;
        this.reply = reply;
    }

    @Override
    public void onSuccess(@NonNull ValidatePUKResult validatePUKResult) {
        MitenoClient.recoverPIN(pins, validatePUKResult, new RecoverPinResultCallback(this));
    }

    @Override
    public void onMitenoException(@NonNull MitenoException e) {
        if (e.getErrorCode() == ErrorCode.WRONG_PIN) {
            // WRONG_PIN is sent with fixed code "1003" instead of the exception's own code.
            reply.error(
                    "1003",
                    mainActivity.getString(R.string.wrong_pin),
                    e.getMessage());
        } else if (e.getErrorCode() == ErrorCode.PIN_BLOCKED) {
            // PIN_BLOCKED is shown with the blocked-PUK text and keeps its own code.
            reply.error(
                    e.getErrorCode().getCode(),
                    mainActivity.getString(R.string.puk_blocked),
                    e.getMessage());
        } else {
            reply.error(
                    e.getErrorCode().getCode(),
                    mainActivity.getString(R.string.change_pin_internal_error),
                    "validatePuk onMitenoException: " + mainActivity.getString(R.string.change_pin_internal_error) +  " Message: " + e.getMessage());
        }
    }

    @Override
    public void onNetworkException(@NonNull NetworkException e) {
        Log.e(MainActivity.getTag(), "Failed to validate PUK", e);
        // Network failures send "1003", as in the other PIN and PUK handlers.
        reply.error(
                "1003",
                mainActivity.getString(R.string.change_pin_internal_error),
                "validatePuk onNetworkException: " + mainActivity.getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
    }
}
