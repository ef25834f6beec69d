/*
 * First step of changing a PIN: receives the outcome of validating the old PIN and, on success,
 * asks MitenoClient to change it, handing the final answer to ChangePinResultCallback. If the
 * validation fails, the Flutter call gets an error here. PIN_BLOCKED and WRONG_PIN get their own
 * localized messages, and every other code gets the internal-error text. The fields stay
 * package-visible so the second step reaches the same reply and activity.
 */
package mn.tridumkey.sign_app_gov;

import android.util.Log;

import androidx.annotation.NonNull;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoClient;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.ValidatePINResult;

import io.flutter.plugin.common.MethodChannel;

/**
 * Created by MainActivity.changePin; one instance serves one Flutter call.
 */
class ChangePinCallback implements MitenoCallback<ValidatePINResult> {
    final PIN newPin;
    final PIN oldPin;
    /**
     * Answered once across both steps: here on a validation failure, otherwise by
     * ChangePinResultCallback.
     */
    final MethodChannel.Result reply;
    final MainActivity mainActivity;

    ChangePinCallback(final MainActivity activity, final PIN oldPin, final PIN newPin, final MethodChannel.Result reply) {
        this.mainActivity = activity;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.reply = reply;
    }

    @Override
    public void onSuccess(@NonNull ValidatePINResult validatePinResult) {
        // The old PIN comes first and the new PIN second in this call; the validation result
        // proves the old PIN was checked.
        MitenoClient.changePIN(this.oldPin, this.newPin, validatePinResult, new ChangePinResultCallback(this));
    }

    @Override
    public void onMitenoException(@NonNull MitenoException e) {
        Log.e(MainActivity.getTag(), "Failed to change PIN", e);
        // Each branch passes the exception's own code; only the message differs.
        if (e.getErrorCode() == ErrorCode.PIN_BLOCKED) {
            reply.error(
                    e.getErrorCode().getCode(),
                    mainActivity.getString(R.string.pin_blocked_desc),
                    e.getMessage());
        } else if (e.getErrorCode() == ErrorCode.WRONG_PIN) {
            reply.error(
                    e.getErrorCode().getCode(),
                    mainActivity.getString(R.string.wrong_pin),
                    e.getMessage());
        } else {
            reply.error(
                    e.getErrorCode().getCode(),
                    mainActivity.getString(R.string.change_pin_internal_error),
                    "changePin onMitenoException: " + mainActivity.getString(R.string.change_pin_internal_error) +  " Message: " + e.getMessage());
        }
    }

    @Override
    public void onNetworkException(@NonNull NetworkException e) {
        Log.e(MainActivity.getTag(), "Failed to change PIN", e);
        // Network failures send fixed code "1003", the same code MainActivity uses for network
        // failures in its PIN and PUK handlers.
        reply.error(
                "1003",
                mainActivity.getString(R.string.change_pin_internal_error),
                "changePin onNetworkException: " + mainActivity.getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
    }
}
