/*
 * Drives a signing app's native side: Flutter calls arrive on one method channel, are routed by
 * name, and each becomes one or more MitenoClient calls whose async callbacks answer it.
 * Activation runs as a sequence of calls. The QR code is checked and verified, and the activation
 * data is enrolled. Then requiredPinCode and createPinCode alternate until a PIN is buffered for
 * every key definition, when all PINs are enrolled and completion is written to the "miteno"
 * prefs. The activationStore view model holds state between these calls, and
 * configureFlutterEngine must run first to create it and initialize the client.
 */
package mn.tridumkey.sign_app_gov;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.AddSamKeyResult;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoClient;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoRemoteMessage;
import fi.cyravan.alaudacore.api.Certificate;
import fi.cyravan.alaudacore.api.EnrollDataResult;
import fi.cyravan.alaudacore.api.EnrollSrp6Result;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.GeneratePUKResult;
import fi.cyravan.alaudacore.api.GetUserDetailsResult;
import fi.cyravan.alaudacore.api.KeyDefinition;
import fi.cyravan.alaudacore.api.KeyMetaData;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.ResendVerificationResult;
import fi.cyravan.alaudacore.api.SendFaultResult;
import fi.cyravan.alaudacore.api.SendFirebaseTokenResult;
import fi.cyravan.alaudacore.api.SignatureRequest;
import fi.cyravan.alaudacore.api.SignatureResult;
import fi.cyravan.alaudacore.api.ValidatePINResult;
import fi.cyravan.alaudacore.api.ValidatePUKResult;
import fi.cyravan.alaudacore.api.VerifyActivationCodeResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.ActivationStage;
import support.KeyNameResolver;
import support.SamKeyProvider;

/**
 * Bridges the Flutter method channel "mn.tridum.signapp/sign" to the Miteno client. Every handler
 * answers its MethodChannel.Result exactly once: success, error or notImplemented. Results from
 * async callbacks are forwarded from inside those callbacks.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Log tag, also used by the PIN callback classes through getTag().
     */
    private final static String TAG = "MainActivity";

    /**
     * Holds state that spans several channel calls: the activation code, the verification result
     * from verifyQR, the PINs buffered by createPinCode and the stage. It is null until
     * configureFlutterEngine runs; being obtained from ViewModelProvider, it is scoped to this
     * activity and survives configuration changes.
     */
    public ActivationStore activationStore;

    /**
     * Package-visible so the callback classes log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Log.e(TAG,"configureFlutterEngine");
        // Created before the channel handler exists, since verifyQR, createPinCode,
        // requiredPinCode and resendVerificationCode all read or write it.
        activationStore = new ViewModelProvider(this).get(ActivationStore.class);
        // The "miteno" prefs file is shared with checkActivation, saveStage and resetAccount. The
        // key names "activationcode" and "stage" must stay in step across those methods.
        final SharedPreferences prefs = this.getSharedPreferences("miteno", Activity.MODE_PRIVATE);
        // A saved activation code is reloaded into the store on every engine setup; null means
        // none was saved and the store is left as it is.
        String code = prefs.getString("activationcode", null);
        if (code != null) {
            activationStore.setActivationCode(new ActivationCode(code));
        }
        // Initialized before the handler is registered, so no Flutter call can reach MitenoClient
        // before it is set up.
        MitenoClient.initialize(getApplication());
        // The channel name must match the one the Dart side uses; each incoming call is passed to
        // handleMethodCall with its Result.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "mn.tridum.signapp/sign")
                .setMethodCallHandler(
                        (call, result) -> {
                            handleMethodCall(call, result);
                        }
                );

    }

    /**
     * Dispatches on the method name. verifyQR and validatePuk read the whole argument through
     * toString, while the others read named entries from an argument map; call.argument returns
     * null for a missing key and that null is passed on to the handler.
     */
    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result reply) {
        if (call.method.equals("isActive")) {
            Log.d(TAG, "isActive");
            checkActivation(reply);
        } else if (call.method.equals("verifyQR")) {
            // The whole argument is the scanned QR text.
            final String code = call.arguments.toString();
            Log.d(TAG, "verifyQR: " + code);
            verifyQrCode(code, reply);
        } else if (call.method.equals("validatePin")) {
            // currentKeyID is the key index that requiredPinCode sent out under the same name.
            final String currentKeyID = call.argument("currentKeyID");
            final String pinCode = call.argument("pinCode");
            Log.d(TAG, "verifyPIN  currentKeyID: " + currentKeyID);
            validatePin(currentKeyID, pinCode, reply);
        } else if (call.method.equals("verifyActiveCode")) {
            final String code = call.argument("qr");
            final String activeCode = call.argument("activeCode");
            // The token is forwarded to enrollData with the QR text and the code the user typed.
            final String fcmToken = call.argument("fcmToken");
            Log.d(TAG, "verifyActiveCode QR: " + code + " fcmToken: " + fcmToken);
            enrollActivationData(fcmToken, code, activeCode, reply);
        } else if (call.method.equals("resendVerificationCode")) {
            final String code = call.argument("qr");
            Log.d(TAG, "resendVerificationCode QR: ");
            resendVerificationCode(code, reply);
        } else if (call.method.equals("requiredPinCode")) {
            final String code = call.argument("qr");
            Log.d(TAG, "requiredPinCode QR: " + code);
            requirePinCode(code, reply);
        } else if (call.method.equals("createPinCode")) {
            final String currentKeyID = call.argument("currentKeyID");
            final String pinCode = call.argument("pinCode");
            Log.d(TAG, "createPinCode  currentKeyID: " + currentKeyID);
            createPinCode(currentKeyID, pinCode, reply);
        } else if (call.method.equals("getMsidn")) {
            Log.d(TAG, "getMsidn:");
            sendMsisdn(reply);
        } else if (call.method.equals("getKeyIds")) {
            Log.d(TAG, "getKeyIds:");
            getKeyIds(reply);
        } else if (call.method.equals("generatePUKCode")) {
            // Each entry carries "pin", "keyId" and "transid"; see generatePuk.
            final List<Map<String, String>> pinKeyIds = call.argument("pinKeyIds");
            Log.d(TAG, "generatePUKCode:");
            generatePuk(pinKeyIds, reply);
        } else if (call.method.equals("validatePuk")) {
            final String puk = call.arguments.toString();
            Log.d(TAG, "validatePuk:");
            validatePuk(puk, reply);
        } else if (call.method.equals("recoverPin")) {
            Log.d(TAG, "recoverPin:");
            // Arguments go straight through; "pinKeyIds" must be a list of maps with "pin" and
            // "keyId".
            recoverPin(call.argument("puk"), call.argument("pinKeyIds"), reply);
        } else if (call.method.equals("changePin")) {
            Log.d(TAG, "changePin:");
            changePin(call.argument("keyId"), call.argument("oldPin"), call.argument("newPin"), reply);
        } else if (call.method.equals("resetAccount")) {
            Log.d(TAG, "resetAccount");
            resetAccount(reply);
        } else if (call.method.equals("poll")) {
            Log.d(TAG, "poll");
            pollRemote(reply);
        } else if (call.method.equals("sign")) {
            Log.d(TAG, "sign");
            // keyId and transid are the values poll returned for the pending request.
            signDocument(call.argument("keyId"), call.argument("pin"), call.argument("transid"), reply);
        } else if (call.method.equals("cancelSign")) {
            Log.d(TAG, "cancelSign");
            cancelSign(call.argument("keyId"), call.argument("transid"), reply);
        } else if (call.method.equals("sendApnsToken")) {
            Log.d(TAG, "sendApnsToken");
            // The "sendApnsToken" method is handled by sending the token through
            // MitenoClient.sendFirebaseToken.
            updateFcmToken(call.argument("token"), reply);
        } else if (call.method.equals("getUserDetails")) {
            Log.d(TAG, "getUserDetails");
            fetchUserDetails(reply);
        } else {
            // Unmatched names still answer the Result, so the Dart future completes with a
            // MissingPluginException.
            reply.notImplemented();
        }
    }

    /**
     * Rebuilds a SignatureRequest from keyId and transId the same way signDocument does, then asks
     * MitenoClient to cancel it. Only exceptions answer an error.
     */
    private void cancelSign(final String keyId, final String transId, @NonNull final MethodChannel.Result reply) {
        Parcel parcel = Parcel.obtain();
        // The write order and types must match the order in which SignatureRequest.CREATOR reads
        // its fields; a mismatch makes it read the wrong values or throw.
        parcel.writeInt(1);
        parcel.writeString("dtbd");
        parcel.writeString(keyId);
        parcel.writeString(transId);
        parcel.writeLong(0L);
        // Rewinds to the start; without it the CREATOR would read past the written data.
        parcel.setDataPosition(0);
        final SignatureRequest signatureRequest = SignatureRequest.CREATOR.createFromParcel(parcel);
        Log.e(TAG, "signatureRequest getDtbd: " + signatureRequest.getDtbd());
        Log.e(TAG, "signatureRequest getKeyId: " + signatureRequest.getKeyId());
        Log.e(TAG, "signatureRequest getTransId: " + signatureRequest.getTransId());
        Log.e(TAG, "signatureRequest getDtbds: " + signatureRequest.getDtbds());
        MitenoClient.cancelSignature(signatureRequest, new MitenoCallback<SendFaultResult>() {
            @Override
            public void onSuccess(@NonNull SendFaultResult cancelSignatureResult) {
                Log.e(TAG, "cancelSignatureResult " +
                        "isSuccess: " + cancelSignatureResult.isSuccess() +
                        " status: " + cancelSignatureResult.getStatus());
                // isSuccess and status are only logged; Flutter gets true whatever they hold.
                reply.success(true);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to cancel Sign", e);
                Log.e(TAG, "Code: " + e.getErrorCode().getCode());
                reply.error(
                        e.getErrorCode().getCode(),
                        getString(R.string.error_cancel_signature),
                        e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to cancel sign (network)", e);
                // Network failures send fixed code "5004", the same code signDocument uses.
                reply.error(
                        "5004",
                        getString(R.string.error_cancel_signature),
                        "sign onNetworkException: " + getString(R.string.error_cancel_signature) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Answers synchronously with whatever MitenoClient.getMsisdn returns; no callback is involved.
     */
    private void sendMsisdn(@NonNull MethodChannel.Result reply) {
        reply.success(MitenoClient.getMsisdn());
    }

    /**
     * Reads the stage that saveStage wrote. With no stored stage the default WELCOME is used, so a
     * fresh install or a reset account answers false; only ACTIVATION_COMPLETE answers true.
     * ActivationStage.valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    private void checkActivation(@NonNull MethodChannel.Result reply) {
        final SharedPreferences prefs = this.getSharedPreferences("miteno", Activity.MODE_PRIVATE);
        final ActivationStage stage = ActivationStage.valueOf(
                prefs.getString("stage", ActivationStage.WELCOME.name()));
        reply.success(stage == ActivationStage.ACTIVATION_COMPLETE);
    }

    /**
     * Flattens the user details into a map for Flutter. Only the first certificate feeds "name"
     * and "validUntil".
     */
    private void fetchUserDetails(@NonNull MethodChannel.Result reply) {
        MitenoClient.getUserDetails(new MitenoCallback<GetUserDetailsResult>() {
            @Override
            public void onSuccess(@NonNull GetUserDetailsResult getUserDetailsResult) {
                Log.d(TAG, "Token changed successful");
                Map<String, Object> user = new HashMap<>();
                user.put("msisdn" , getUserDetailsResult.getMsisdn());
                user.put("preferredSigningMethod" , getUserDetailsResult.getPreferredSigningMethod());
                user.put("hasSim" , getUserDetailsResult.isHasSim());
                user.put("state" , getUserDetailsResult.getState());
                user.put("language" , getUserDetailsResult.getLanguage());
                List<Certificate> certificates = getUserDetailsResult.getCertificates();
                String name = "";
                String validUntil = "";
                // With an empty list, or a null first entry, both values stay empty strings, e.g.
                // name "" and validUntil "".
                if (certificates.size() > 0) {
                    Certificate certificate =  certificates.get(0);
                    if (certificate != null) {
                        name = certificate.getSubject();
                        validUntil = certificate.getNotAfter();
                    }
                }
                user.put("name" , name);
                user.put("validUntil", validUntil);
                reply.success(user);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Get user detail failed", e);
                Log.e(TAG, "Code: " + e.getErrorCode().getCode());
                // The message here is fixed English text, not a string resource.
                reply.error(e.getErrorCode().getCode(), "Get user detail failed", e.getMessage());

            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to get user detail (network)", e);

                // Network failures send fixed code "5009" with the signature error text.
                reply.error(
                        "5009",
                        getString(R.string.error_signature),
                        "getUserDetails onNetworkException: " + getString(R.string.error_signature) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Sends a new push token to the Miteno service and answers true once it is accepted.
     */
    private void updateFcmToken(String newToken, @NonNull MethodChannel.Result reply) {
        MitenoClient.sendFirebaseToken(newToken, new MitenoCallback<SendFirebaseTokenResult>() {
            @Override
            public void onSuccess(@NonNull SendFirebaseTokenResult sendFirebaseTokenResult) {
                Log.d(TAG, "Token changed successful");
                reply.success(true);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to update token", e);
                Log.e(TAG, "Code: " + e.getErrorCode().getCode());
                reply.error(
                        e.getErrorCode().getCode(),
                        "Failed to update token",
                        e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to fcmToken (network)", e);
                // Network failures reuse "5004" and the signature error text, as signDocument
                // does.
                reply.error(
                        "5004",
                        getString(R.string.error_signature),
                        "fcmToken onNetworkException: " + getString(R.string.error_signature) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Signs the pending request identified by keyId and transId with the given PIN. The request
     * object is rebuilt from those values through a Parcel, exactly as in cancelSign. The
     * signature result is only logged, and Flutter gets true.
     */
    @SuppressLint("ParcelClassLoader")
    private void signDocument(String keyId, String pin, final String transId, @NonNull MethodChannel.Result reply) {
        Parcel parcel = Parcel.obtain();
        // Same field order as in cancelSign, matching what SignatureRequest.CREATOR reads.
        parcel.writeInt(1);
        parcel.writeString("dtbd");
        parcel.writeString(keyId);
        parcel.writeString(transId);
        parcel.writeLong(0L);
        // Rewinds so the CREATOR starts reading at the first written field.
        parcel.setDataPosition(0);
        final SignatureRequest signatureRequest = SignatureRequest.CREATOR.createFromParcel(parcel);
        Log.e(TAG, "signatureRequest getDtbd: " + signatureRequest.getDtbd());
        Log.e(TAG, "signatureRequest getKeyId: " + signatureRequest.getKeyId());
        Log.e(TAG, "signatureRequest getTransId: " + signatureRequest.getTransId());
        Log.e(TAG, "signatureRequest getDtbds: " + signatureRequest.getDtbds());
        MitenoClient.sign(pin, signatureRequest, new MitenoCallback<SignatureResult>() {
            @Override
            public void onSuccess(@NonNull SignatureResult signatureResult) {
                Log.e(TAG, "signatureResult status: " + signatureResult.getStatus());
                Log.e(TAG, "signatureResult subject: " + signatureResult.getSubject());
                Log.e(TAG, "signatureResult signaturetime: " + signatureResult.getSignatureTime());
                Log.e(TAG, "signatureResult signaturealg: " + signatureResult.getSignatureAlg());
                Log.e(TAG, "signatureResult signature: " + signatureResult.getSignature());
                reply.success(true);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to sign", e);
                Log.e(TAG, "Code: " + e.getErrorCode().getCode());
                // WRONG_PIN and PIN_BLOCKED get their own messages, and every other code gets the
                // generic signature error, each with the exception's own code.
                if (e.getErrorCode() == ErrorCode.WRONG_PIN) {
                    Log.d(TAG, "Wrong PIN");
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.wrong_pin),
                            e.getMessage());
                } else  if (e.getErrorCode() == ErrorCode.PIN_BLOCKED) {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.error_pin_blocked),
                            e.getMessage());
                } else {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.error_signature),
                            e.getMessage());
                }

            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to sign (network)", e);
                reply.error(
                        "5004",
                        getString(R.string.error_signature),
                        "sign onNetworkException: " + getString(R.string.error_signature) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Asks the service for a pending remote message. A signature request is answered with "sign" =
     * "true" plus its keyId, transid and dtbd, which the Dart side can pass back to sign or
     * cancelSign. Anything else, and every failure, answers success with "sign" = "false", so the
     * Dart side cannot tell a failed poll from an empty one.
     */
    private void pollRemote(@NonNull MethodChannel.Result reply) {
        MitenoClient.poll(new MitenoCallback<MitenoRemoteMessage>() {
            @Override
            public void onSuccess(@NonNull MitenoRemoteMessage remoteMessage) {
                if (remoteMessage.isSignature()) {
                    Map<String, Object> m = new HashMap<>();
                    // Flags are the strings "true" and "false", not booleans.
                    m.put("sign" , "true");
                    m.put("keyId" , remoteMessage.getSignatureRequest().getKeyId());
                    m.put("transid" , remoteMessage.getSignatureRequest().getTransId());
                    m.put("dtbd" , remoteMessage.getSignatureRequest().getDtbd());
                    reply.success(m);
                } else {
                    Map<String, Object> m = new HashMap<>();
                    m.put("sign" , "false");
                    reply.success(m);
                }
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                // Errors are only logged; the reply is the same as when nothing is waiting.
                Log.e(TAG, "Failed to poll", e);
                Map<String, Object> m = new HashMap<>();
                m.put("sign" , "false");
                reply.success(m);
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to poll", e);
                Map<String, Object> m = new HashMap<>();
                m.put("sign" , "false");
                reply.success(m);
            }
        });
    }

    /**
     * Turns each entry into a PIN for its key, then validates the PUK; RecoverPinCallback and
     * RecoverPinResultCallback carry on to recoverPIN and answer the call, so this method never
     * replies itself. An empty list still validates the PUK and calls recoverPIN with no PINs.
     */
    private void recoverPin(String puk, List<Map<String, String>> pinKeyIds, @NonNull MethodChannel.Result reply) {
        List<PIN> pins = new ArrayList<>();
        for (Map<String, String> pinKeyId: pinKeyIds) {
            pins.add(PIN.newPIN(pinKeyId.get("pin"), pinKeyId.get("keyId")));
        }
        MitenoClient.validatePUK(puk, new RecoverPinCallback(this, pins, reply));
    }

    /**
     * Both PINs are bound to the same keyId. The old PIN is validated first; ChangePinCallback
     * then performs the change and ChangePinResultCallback answers the call, so this method never
     * replies itself.
     */
    private void changePin(final String keyId, final String oldPinCode, final String newPinCode, @NonNull MethodChannel.Result reply) {
        final PIN oldPin = PIN.newPIN(oldPinCode, keyId);
        final PIN newPin = PIN.newPIN(newPinCode, keyId);
        MitenoClient.validatePIN(oldPin, new ChangePinCallback(this, oldPin, newPin, reply));
    }

    /**
     * Only buffers the PIN in activationStore, with no network call. requiredPinCode counts the
     * buffered PINs to pick the next key and enrolls them all once every key has one.
     */
    private void createPinCode(final String keyId, final String pinCode, @NonNull MethodChannel.Result reply) {
        activationStore.addPin(PIN.newPIN(pinCode, keyId));
        reply.success(true);
    }

    /**
     * Builds two parallel lists in the same order, a PIN and a ValidatePINResult per entry. Each
     * result is made locally from the entry's "transid", the key validatePin replies with, and the
     * text "true", without a new validation. Example: entries for keys A and B give pins [A, B]
     * and results [A's transid, B's transid].
     */
    private void generatePuk(List<Map<String, String>> pinKeyIds, @NonNull MethodChannel.Result reply) {
        List<PIN> pins = new ArrayList<>();
        List<ValidatePINResult> results = new ArrayList<>();
        for (Map<String, String> pinKeyId: pinKeyIds) {
            pins.add(PIN.newPIN(pinKeyId.get("pin"), pinKeyId.get("keyId")));
            results.add(new ValidatePINResult(pinKeyId.get("transid"), "true"));
        }
        MitenoClient.generatePUK(pins, results, new MitenoCallback<GeneratePUKResult>() {
            @Override
            public void onSuccess(@NonNull GeneratePUKResult generatePUKResult) {
                // The generated PUK text is handed to Flutter as it is.
                reply.success(generatePUKResult.getPuk());
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to generate PUK", e);
                // errorMessageFor turns the code and sub-code into localized text, used both as
                // message and inside the details.
                reply.error(
                        e.getErrorCode().getCode(),
                        errorMessageFor(e.getErrorCode(), e.getErrorSubCode()),
                        "generatePUKCode onMitenoException: " + errorMessageFor(e.getErrorCode(), e.getErrorSubCode()) + " Message: " + e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to generate PUK", e);
                reply.error(
                        "1003",
                        getString(R.string.change_pin_internal_error),
                        "generatePUKCode onNetworkException: " + getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Checks a PUK on its own without recovering anything; recoverPin runs the same check through
     * RecoverPinCallback before recoverPIN.
     */
    private void validatePuk(String puk, @NonNull MethodChannel.Result reply) {
        MitenoClient.validatePUK(puk, new MitenoCallback<ValidatePUKResult>() {
            @Override
            public void onSuccess(@NonNull ValidatePUKResult validatePukResult) {
                reply.success(true);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                // WRONG_PIN and PIN_BLOCKED are shown with the PUK messages here.
                if (e.getErrorCode() == ErrorCode.WRONG_PIN) {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.wrong_puk),
                            e.getMessage());
                } else if (e.getErrorCode() == ErrorCode.PIN_BLOCKED) {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.puk_blocked),
                            e.getMessage());
                } else {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.change_pin_internal_error),
                            getString(R.string.change_pin_internal_error) +  " Message: " + e.getMessage());
                }
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to validate PUK", e);
                reply.error(
                        "1003",
                        getString(R.string.change_pin_internal_error),
                        "validatePuk onNetworkException: " + getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Checks a PIN for one key. Success answers a map with the validation's transid and "valid" =
     * "true"; generatePuk later builds ValidatePINResults from transids sent back under that same
     * key.
     */
    private void validatePin(final String keyId, final String pinCode, @NonNull MethodChannel.Result reply) {
        MitenoClient.validatePIN(PIN.newPIN(pinCode, keyId), new MitenoCallback<ValidatePINResult>() {
            @Override
            public void onSuccess(@NonNull ValidatePINResult validatePinResult) {
                Map<String, Object> m = new HashMap<>();
                m.put("transid" , validatePinResult.getTransId());
                m.put("valid" , "true");
                reply.success(m);
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to validate PIN", e);
                if (e.getErrorCode() == ErrorCode.PIN_BLOCKED) {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.pin_blocked_desc),
                            e.getMessage());
                } else if (e.getErrorCode() == ErrorCode.WRONG_PIN) {
                    reply.error(
                            e.getErrorCode().getCode(),
                            getString(R.string.wrong_pin),
                            e.getMessage());
                } else {
                    // For other codes the shown message is the exception's own text, not a string
                    // resource.
                    reply.error(
                            e.getErrorCode().getCode(),
                            e.getMessage(),
                            "validatePin onMitenoException " + getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
                }
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to validate PIN", e);
                // Network failures also show the exception's text, with fixed code "1003".
                reply.error(
                        "1003",
                        e.getMessage(),
                        "validatePin onNetworkException " + getString(R.string.change_pin_internal_error) + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Sends the activation data for the QR code together with the code the user entered and the
     * push token. A result whose isSuccess is false is answered as an internal error with code
     * "1003".
     */
    private void enrollActivationData(String fcmToken, String code, String activeCode, @NonNull MethodChannel.Result reply) {
        final ActivationCode activationCode = new ActivationCode(code);
        // The QR text is checked locally first, so a code failing isValid gets "1000" with no
        // details before any network call.
        if (!activationCode.isValid()) {
            Log.e(TAG, "Invalid QR code");
            reply.error(
                    "1000",
                    "verifyActiveCode. Invalid QR code", null);
            return;
        }
        MitenoClient.enrollData(fcmToken, activeCode, activationCode, new MitenoCallback<EnrollDataResult>() {
            @Override
            public void onSuccess(@NonNull EnrollDataResult enrollDataResult) {
                Log.d(TAG, "Enroll data result:" + enrollDataResult.isSuccess());
                if (enrollDataResult.isSuccess()) {
                    reply.success(true);
                } else {
                    reply.error(
                            "1003",
                            errorMessageFor(ErrorCode.INTERNAL_ERROR,""),
                            "verifyActiveCode: " + errorMessageFor(ErrorCode.INTERNAL_ERROR,""));
                }
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to enroll data", e);
                reply.error(
                        e.getErrorCode().getCode(),
                        errorMessageFor(e.getErrorCode(), e.getErrorSubCode()),
                        "verifyActiveCode onMitenoException: " + errorMessageFor(e.getErrorCode(), e.getErrorSubCode()) + " Message: " + e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull NetworkException e) {
                Log.e(TAG, "Failed to enroll data", e);
                reply.error(
                        "1003",
                        e.getMessage(),
                        "verifyActiveCode onNetworkException: " + errorMessageFor(ErrorCode.INTERNAL_ERROR, "") + " Message: " + e.getMessage());
            }
        });
    }

    /**
     * Two chained calls: the SAM keys are added first, and the activation code is verified only
     * after that succeeds, so a failure in the first step never reaches verification.
     */
    private void verifyQrCode(String code, @NonNull MethodChannel.Result reply) {
        final ActivationCode activationCode = new ActivationCode(code);
        if (!activationCode.isValid()) {
            Log.e(TAG, "Invalid QR code");
            reply.error(
                    "1000",
                    "Invalid QR code", null);
            return;
        }
        MitenoClient.addSamKeys(SamKeyProvider.getSamKeys(), new MitenoCallback<AddSamKeyResult>() {
            @Override
            public void onSuccess(@NonNull AddSamKeyResult addSamKeyResult) {
                Log.d(TAG, "Added SAM keys");
                MitenoClient.verifyActivationCode(activationCode, new MitenoCallback<VerifyActivationCodeResult>() {
                    @Override
                    public void onSuccess(@NonNull VerifyActivationCodeResult verifyActivationCodeResult) {
                        // Kept in the store because resendVerificationCode passes this result back
                        // to the client.
                        activationStore.setVerificationResult(verifyActivationCodeResult);
                        Log.d(TAG, "Verify code success");
                        Map<String, Object> m = new HashMap<>();
                        // Only retryToken and the status go to Flutter; the full result stays in
                        // the store.
                        m.put("retryToken" , verifyActivationCodeResult.getRetryToken());
                        m.put("transid" , verifyActivationCodeResult.getStatus());
                        reply.success(m);
                    }

                    @Override
                    public void onMitenoException(@NonNull MitenoException e) {
                        Log.e(TAG, "Failed to verify qr", e);
                        reply.error(
                                e.getErrorCode().getCode(),
                                errorMessageFor(e.getErrorCode(), e.getErrorSubCode()),
                                "verifyQR onMitenoException: " + errorMessageFor(e.getErrorCode(), e.getErrorSubCode()) +  " Message: " + e.getMessage());
                    }

                    @Override
                    public void onNetworkException(@NonNull NetworkException e) {
                        Log.e(TAG, "Network exception", e);
                        reply.error(
                                "1003",
                                e.getMessage(),
                                "verifyQR onNetworkException: " + errorMessageFor(ErrorCode.INTERNAL_ERROR, "") + " Message: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onMitenoException(@NonNull MitenoException e) {
                Log.e(TAG, "Failed to add SAM keys", e);
                // SAM key failures keep the exception's code with its raw message; a network
                // failure here sends "1001", apart from the "1003" used once verification has
                // started.
                reply.error(e.getErrorCode().getCode(), e.getMessage(), "verifyQR onMitenoException: Failed to add SAM keys" +  " Message: " + e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull final NetworkException e) {
                Log.e(TAG, "Failed to add SAM keys", e);
                reply.error("1001", e.getMessage(), "verifyQR onNetworkException: Failed to add SAM keys Message: " + e.getMessage());

            }
        });
    }

    /**
     * Asks the service to send the verification code again for a valid QR code. It relies on the
     * verification result that verifyQR stored in activationStore.
     */
    private void resendVerificationCode(String code, @NonNull MethodChannel.Result reply) {
        final ActivationCode activationCode = new ActivationCode(code);
        if (!activationCode.isValid()) {
            Log.e(TAG, "Invalid QR code");
            reply.error(
                    "1000",
                    "Invalid QR code", null);
            return;
        }
        MitenoClient.resendVerificationCode(activationCode, activationStore.getVerificationResult(), new MitenoCallback<ResendVerificationResult>() {
            @Override
            public void onSuccess(@NonNull final ResendVerificationResult resendVerificationResult) {
                Log.d(TAG, "Resend success");
                reply.success(true);
            }

            @Override
            public void onMitenoException(@NonNull final MitenoException e) {
                Log.e(TAG, "Failed to resend code", e);
                reply.error(
                        e.getErrorCode().getCode(),
                        errorMessageFor(e.getErrorCode(), e.getErrorSubCode()),
                        "resendVerificationCode onMitenoException: " + errorMessageFor(e.getErrorCode(), e.getErrorSubCode()) +  " Message: " + e.getMessage());
            }

            @Override
            public void onNetworkException(@NonNull final NetworkException e) {
                Log.e(TAG, "Failed to resend code", e);
                reply.error("1003", e.getMessage(), "resendVerificationCode onNetworkException: " + errorMessageFor(ErrorCode.INTERNAL_ERROR, "") + " Message: " + e.getMessage());
            }
        });

    }

    /**
     * Steps through the key definitions in the QR code, one per call. The number of buffered PINs
     * is the index of the next key to ask for; once it equals the number of definitions, all PINs
     * are enrolled in one call. Example: with two definitions, the first call (0 buffered) asks
     * for key 0 and createPinCode buffers a PIN. The second call asks for key 1, and the third (2
     * buffered) enrolls both.
     */
    private void requirePinCode(final String code, @NonNull MethodChannel.Result reply) {
        final ActivationCode activationCode = new ActivationCode(code);
        if (!activationCode.isValid()) {
            Log.e(TAG, "Invalid QR code");
            reply.error(
                    "1000",
                    "Invalid QR code", null);
            return;
        }

        int pinsBuffered = activationStore.getPins().size();
        List<KeyDefinition> keyDefinitions = keyDefinitionsOf(activationCode);
        if (pinsBuffered == keyDefinitions.size()) {
            // All PINs enrolled
            Log.d(TAG, "Enroll PIN");
            // All buffered PINs go in one enrollPIN call, in the order the keys were asked for.
            MitenoClient.enrollPIN(activationCode, activationStore.getPins(), new MitenoCallback<EnrollSrp6Result>() {
                @Override
                public void onSuccess(@NonNull EnrollSrp6Result enrollSrp6Result) {
                    // Buffered PINs are cleared on every outcome, success, Miteno error or network
                    // error, so a later attempt starts again from the first key.
                    activationStore.clearPins();
                    if (enrollSrp6Result.isSuccess()) {
                        // Persisting ACTIVATION_COMPLETE is what makes isActive answer true from
                        // now on.
                        saveStage(ActivationStage.ACTIVATION_COMPLETE);
                        Map<String, Object> m = new HashMap<>();
                        m.put("login_success" , "true");
                        m.put("pin_required" , "false");
                        reply.success(m);
                    } else {
                        reply.error("1003",
                                errorMessageFor(ErrorCode.INTERNAL_ERROR,""),
                                "enrollSrp6Result unsuccessful: " + errorMessageFor(ErrorCode.INTERNAL_ERROR,""));
                    }
                }

                @Override
                public void onMitenoException(@NonNull MitenoException e) {
                    Log.e(TAG, "Failed to enroll PIN", e);
                    activationStore.clearPins();
                    reply.error(
                            e.getErrorCode().getCode(),
                            errorMessageFor(e.getErrorCode(), e.getErrorSubCode()),
                            "requiredPinCode onMitenoException: " + errorMessageFor(e.getErrorCode(), e.getErrorSubCode()) + " Message: " + e.getMessage());
                }

                @Override
                public void onNetworkException(@NonNull NetworkException e) {
                    Log.e(TAG, "Failed to enroll PIN", e);
                    activationStore.clearPins();
                    reply.error("1003",
                            e.getMessage(),
                            "requiredPinCode onNetworkException: " + errorMessageFor(ErrorCode.INTERNAL_ERROR, "") + " Message: " + e.getMessage());
                }
            });
        } else {
            //enroll next PIN
            KeyDefinition keyDefinition = keyDefinitions.get(pinsBuffered);
            // The key index doubles as the key ID sent to Flutter, which createPinCode gets back
            // as currentKeyID.
            String keyName = new KeyNameResolver(this).getKeyName(keyDefinition.getKeyIndex());
            String keyId = keyDefinition.getKeyIndex();
            // PIN and fingerprint keys differ only in the flag key, "pin" or "finger_print"; both
            // set "pin_required" to "true".
            if (keyDefinition.getAuth() == KeyDefinition.AuthType.PIN) {
                Map<String, Object> m = new HashMap<>();
                m.put("pin" , "true");
                m.put("pin_required" , "true");
                m.put("currentKeyname" , keyName);
                m.put("currentKeyID" , keyId);
                reply.success(m);
            } else if (keyDefinition.getAuth() == KeyDefinition.AuthType.FINGERPRINT) {
                Map<String, Object> m = new HashMap<>();
                m.put("finger_print" , "true");
                m.put("pin_required" , "true");
                m.put("currentKeyname" , keyName);
                m.put("currentKeyID" , keyId);
                reply.success(m);
            }
        }
    }

    /**
     * Updates the in-memory stage and persists it under "stage". checkActivation parses the stored
     * text with ActivationStage.valueOf, so this relies on toString giving the constant's name.
     */
    private void saveStage(ActivationStage stage) {
        final SharedPreferences prefs = this.getSharedPreferences("miteno", Activity.MODE_PRIVATE);
        activationStore.setStage(stage);
        // apply writes to disk in the background, but the in-memory prefs change at once, so a
        // following isActive already sees the new stage.
        prefs.edit().putString("stage", stage.toString()).apply();
    }

    /**
     * Answers synchronously with one map per key the client knows: its id, a display name from
     * KeyNameResolver, and "blocked" or "active" from isBlocked. With no keys it answers an empty
     * list.
     */
    private void getKeyIds(@NonNull MethodChannel.Result reply) {
        final List<KeyMetaData> allKeyMetaData = MitenoClient.getAllKeyMetaData();
        final KeyNameResolver keyNameResolver = new KeyNameResolver(this.getBaseContext());
        List<Map<String, String>> keyIds = new ArrayList<>();
        for (KeyMetaData data: allKeyMetaData) {
            Map<String, String> m = new HashMap<>();
            m.put("keyId" , data.getKeyId());
            m.put("keyName" , keyNameResolver.getKeyName(data.getKeyId()));
            m.put("status" , data.isBlocked() ? "blocked" : "active");
            keyIds.add(m);
        }
        reply.success(keyIds);
    }

    /**
     * Clears both the app prefs (activation code and stage) and the Miteno enrollment data, so the
     * next isActive returns false.
     */
    private void resetAccount(@NonNull MethodChannel.Result reply) {
        final SharedPreferences prefs = this.getSharedPreferences("miteno", Activity.MODE_PRIVATE);
        // clear removes every key in the file, "activationcode" and "stage" included; apply
        // updates the in-memory copy at once, ahead of the disk write.
        prefs.edit().clear().apply();
        // The Miteno enrollment data is cleared through MitenoEnroll, separately from the prefs.
        new MitenoEnroll(this).clearData();
        reply.success(true);
    }

    /**
     * Maps an error code, and for INVALID_REQ its sub-code, to a localized message. A null code,
     * UNKNOWN_ERROR and any code without a case all give the generic activation failure text.
     * Example: (INVALID_REQ, "100") gives error_invalid_msisdn, while (INVALID_REQ, null) or any
     * other sub-code returns error_invalid_req.
     */
    private String errorMessageFor(final ErrorCode errorCode, String errorSubCode) {
        if (errorCode != null) {
            Log.d(TAG, "Resolving error=" + errorCode.getCode() + ", suberror=" + errorSubCode);
        }
        @StringRes int message;
        if (errorCode == null) {
            message = R.string.error_generic_activation_fail;
        } else {
            switch (errorCode) {
                case INVALID_REQ:
                    // Only sub-code "100" is told apart; the other two branches return early
                    // instead of setting message.
                    if (errorSubCode != null) {
                        if (errorSubCode.equals("100")) {
                            message = R.string.error_invalid_msisdn;
                        } else {
                            return getString(R.string.error_invalid_req);
                        }
                    } else {
                        return getString(R.string.error_invalid_req);
                    }
                    break;
                case INVALID_QR:
                    message = R.string.error_invalid_qr;
                    break;
                case EXPIRE_QR:
                    message = R.string.error_qr_expired;
                    break;
                case PIN_BLOCKED:
                    message = R.string.error_pin_blocked;
                    break;
                case WRONG_PIN:
                    message = R.string.error_wrong_pin;
                    break;
                case SMS_TOKEN_BLOCKED:
                    message = R.string.error_verification_code_blocked;
                    break;
                case INVALID_SMS_TOKEN:
                    message = R.string.error_wrong_verification_code;
                    break;
                case INTERNAL_ERROR:
                    message = R.string.error_operation;
                    break;
                case SERVICE_UNAVAILABLE:
                    message = R.string.error_service_unavailable;
                    break;
                case APP_TIMEOUT:
                    message = R.string.error_app_timeout;
                    break;
                case UNKNOWN_ERROR:
                default:
                    message = R.string.error_generic_activation_fail;
                    break;
            }
        }
        return getString(message);
    }

    /**
     * A null activation code yields an empty list instead of throwing; package-visible.
     */
    List<KeyDefinition> keyDefinitionsOf(final ActivationCode activationCode) {
        if (activationCode == null) {
            return Collections.emptyList();
        } else {
            return activationCode.getKeyDefinitions();
        }
    }
}
