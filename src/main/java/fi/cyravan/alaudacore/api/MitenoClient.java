package fi.cyravan.alaudacore.api;

import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.miteno.task.AddSamKeyTask;
import app.miteno.task.AppSignTask;
import app.miteno.task.BatchSignTask;
import app.miteno.task.ChangeMsisdnTask;
import app.miteno.task.ChangePinTask;
import app.miteno.task.ChangePrefTask;
import app.miteno.task.ConfirmMsisdnTask;
import app.miteno.task.EnrollDataTask;
import app.miteno.task.EnrollPinTask;
import app.miteno.task.GeneratePukTask;
import app.miteno.task.GetUserDetailsTask;
import app.miteno.task.PdfPresignTask;
import app.miteno.task.PollSignatureTask;
import app.miteno.task.RecoverPinTask;
import app.miteno.task.ResendVerificationTask;
import app.miteno.task.ResetTask;
import app.miteno.task.SendFaultTask;
import app.miteno.task.SendFirebaseTokenTask;
import app.miteno.task.SignTask;
import app.miteno.task.ThirdPartyAuthnTask;
import app.miteno.task.ValidatePinTask;
import app.miteno.task.ValidatePukTask;
import app.miteno.task.VerifyActivationCodeTask;

import app.pin.PinRepository;
import app.pin.crypto.RemotePartCipher;

import transport.ContextBridge;
import transport.CoreRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * <p>The <code>MitenoClient</code> contains the Miteno API methods for key enrollment, PIN and PUK
 * handling and signing. {@link #initialize(Application)} must be called before any other method.</p>
 */
public class MitenoClient {

    private final Application application;
    private final Executor executor;
    private static MitenoClient instance;

    /**
     * Every constructed client registers a new ContextBridge, so each initialize() call registers
     * again.
     */
    private MitenoClient(Application application) {
        this.application = application;
        CoreRegistry.register(new ContextBridge(application.getApplicationContext()));
        // Tasks run on 2 core threads, growing to 5, with idle extras kept 5000 ms. The queue
        // holds 5 more. With 5 running and 5 queued, the 11th submission is refused by the default
        // policy with RejectedExecutionException.
        this.executor = new ThreadPoolExecutor(
                2,
                5,
                5000L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(5)
        );
    }

    /**
     * Throws IllegalStateException from the calling thread, before any task is queued.
     */
    private static void ensureInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("MitenoClient is not initialized");
        }
    }

    /**
     * Add SAM key(s) to end-user's Miteno Machine
     *
     * @param keyUris  key definitions
     * @param callback callback for result handling
     */
    public static void addSamKeys(
            Map<String, String> keyUris,
            MitenoCallback<AddSamKeyResult> callback
    ) {
        // There is no ensureInitialized() here, so calling this before initialize() fails with
        // NullPointerException rather than IllegalStateException.
        new AddSamKeyTask(
                callback,
                instance.application.getApplicationContext(),
                keyUris).executeOnExecutor(
                instance.executor
        );
    }

    /**
     * Sign without user interaction
     *
     * @param apId Application id, identifies the app
     * @param dtbd Data To Be Displayed
     * @param apiKey Api-Key of the app
     * @param serviceToken Service token provided by the service
     * @param purpose Purpose of the signature
     * @param keyId keyId
     * @param callback callback for result handling
     */
    public static void appSign(
            String apId,
            String dtbd,
            String apiKey,
            String serviceToken,
            String purpose,
            String keyId,
            MitenoCallback<SignatureRequest> callback
    ) {
        // Both tokens are passed through unchanged. The task signs with keyId without asking the
        // user for a PIN.
        ensureInitialized();
        new AppSignTask(
                callback,
                instance.application.getApplicationContext(),
                apId,
                dtbd,
                apiKey,
                serviceToken,
                purpose,
                keyId).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Can be used to sign a batch.</p>
     *
     * @param pin       PIN plaintext
     * @param batchData Signature request
     * @param callback  callback for result handling
     */
    public static void batchSign(
            String pin,
            SignatureRequest batchData,
            MitenoCallback<BatchSignatureResult> callback
    ) {
        ensureInitialized();
        // The final null is the absent PIN-protection cipher, as in the cipher-less sign().
        new BatchSignTask(
                callback,
                instance.application.getApplicationContext(),
                batchData,
                pin,
                null).executeOnExecutor(instance.executor);
    }

    /**
     * Biometric sign request. The stored PIN of the key is decrypted with the given cipher
     * and used for signing.
     *
     * @throws IllegalBlockSizeException .
     * @throws BadPaddingException       .
     */
    public static void biometricSign(
            Cipher cipher,
            SignatureRequest signatureRequest,
            MitenoCallback<SignatureResult> callback) throws BadPaddingException, IllegalBlockSizeException {
        // Runs on the calling thread. Cipher failures are thrown straight to the caller and no
        // task starts. There is no ensureInitialized(), so an uninitialized client gives
        // NullPointerException.
        String keyId = signatureRequest.getKeyId();
        PinRepository pinRepository = new PinRepository(instance.application.getApplicationContext());
        String fingerPrint = pinRepository.getFingerprint(keyId);
        // The stored value is Base64 without line wraps. It decrypts to the key's PIN.
        byte[] decrypted = cipher.doFinal(Base64.decode(fingerPrint, Base64.NO_WRAP));
        // The bytes become a String with the platform default charset, then go to sign() without a
        // cipher.
        sign(new String(decrypted), signatureRequest, callback);
    }

    /**
     * Sends fault to MSSP with ErrorCode.USER_CANCEL.
     *
     * @param signatureRequest SignatureRequest object previously returned by poll()
     * @param callback         callback for result handling
     */
    public static void cancelSignature(
            SignatureRequest signatureRequest,
            MitenoCallback<SendFaultResult> callback
    ) {
        // Same as sendFault(ErrorCode.USER_CANCEL, ...), including the initialization check.
        sendFault(ErrorCode.USER_CANCEL, signatureRequest, callback);
    }

    /**
     * Change end-user's MSISDN (phone number)
     *
     * @param newMsisdn new MSISDN
     * @param callback  callback for result handling
     */
    public static void changeMsisdn(String newMsisdn, MitenoCallback<ChangeMsisdnResult> callback) {
        ensureInitialized();
        new ChangeMsisdnTask(newMsisdn, callback, instance.application.getApplicationContext()).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Request a change of a PIN for a key.</p>
     *
     * @param oldPin Old pin
     * @param newPin New pin
     */
    public static void changePIN(PIN oldPin,
                                 PIN newPin,
                                 ValidatePINResult validatePinResult,
                                 MitenoCallback<ChangePINResult> callback) {

        ensureInitialized();
        // The null cipher picks the variant without biometric PIN protection. validatePinResult
        // must come from an earlier validatePIN.
        new ChangePinTask(
                callback,
                instance.application.getApplicationContext(),
                oldPin,
                newPin,
                null,
                validatePinResult
        ).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Request a change of a PIN for a key.</p>
     *
     * @param callback callback for result handling
     */
    public static void changePIN(
            PIN oldPin,
            PIN newPin,
            Cipher pinCipher,
            ValidatePINResult validatePinResult,
            MitenoCallback<ChangePINResult> callback
    ) {
        ensureInitialized();
        new ChangePinTask(
                callback, instance.application.getApplicationContext(),
                oldPin,
                newPin,
                pinCipher,
                validatePinResult
        ).executeOnExecutor(instance.executor);
    }

    /**
     * Change preferred authentication method
     *
     * @param authnMethod preferred authentication method
     * @param callback    callback for result handling
     */
    public static void changePreferredAuthnMethod(
            AuthnMethod authnMethod,
            MitenoCallback<ChangePrefResult> callback
    ) {
        ensureInitialized();
        // Only the method's string value is sent; a null authnMethod throws NullPointerException
        // here on the caller's thread.
        new ChangePrefTask(
                callback,
                instance.application.getApplicationContext(),
                authnMethod.getMethod()).executeOnExecutor(instance.executor);
    }

    /**
     * Confirm an MSISDN
     *
     * @param msisdn   mobile phone number
     * @param callback callback for result handling
     */
    public static void confirmMsisdn(String msisdn, MitenoCallback<ConfirmMsisdnResult> callback) {
        ensureInitialized();
        new ConfirmMsisdnTask(
                msisdn,
                callback,
                instance.application.getApplicationContext()).executeOnExecutor(instance.executor);
    }

    /**
     * Enrolls data for the given activation code.
     *
     * @param activationCode QR code tokens are contained within this object
     * @callback callback for result handling
     */
    public static void enrollData(
            String selectedKeyAlg,
            String certProfile,
            ActivationCode activationCode,
            MitenoCallback<EnrollDataResult> callback
    ) {
        ensureInitialized();
        new EnrollDataTask(
                callback,
                instance.application.getApplicationContext(), selectedKeyAlg, certProfile, activationCode
        ).executeOnExecutor(instance.executor);
    }

    /**
     * Enrolls data for the given activation code.
     *
     * @param activationCode QR code tokens are contained within this object
     * @param deleteOnSuccess delete keys on enrollment success
     * @callback callback for result handling
     */
    public static void enrollData(
            String selectedKeyAlg,
            String certProfile,
            ActivationCode activationCode,
            boolean deleteOnSuccess,
            MitenoCallback<EnrollDataResult> callback)
    {
        ensureInitialized();
        // Same as the other enrollData, but the task gets deleteOnSuccess as well.
        new EnrollDataTask(
                callback,
                instance.application.getApplicationContext(), selectedKeyAlg, certProfile, activationCode, deleteOnSuccess
        ).executeOnExecutor(instance.executor);
    }

    /**
     * After receiving the activation code from the user, the corresponding key(s) can be enrolled to the system.
     *
     * @param activationCode           QR code tokens are contained within this object
     * @param listOfUserSpecifiedPins  List of PINs for the keys
     * @callback To retrieve the {@link EnrollSrp6Result}
     */
    public static void enrollPIN(
            ActivationCode activationCode,
            List<PIN> listOfUserSpecifiedPins,
            MitenoCallback<EnrollSrp6Result> callback) {
        ensureInitialized();
        // The PIN list goes to the task as given; this method does not check it.
        new EnrollPinTask(
                callback,
                instance.application.getApplicationContext(),
                activationCode,
                listOfUserSpecifiedPins).executeOnExecutor(instance.executor);
    }

    /**
     * Generates the PUK.
     *
     * @param validatePinResults       PIN validation results
     * @param listOfUserSpecifiedPINs  PINs
     * @callback callback for result handling
     */
    public static void generatePUK(
            List<PIN> listOfUserSpecifiedPINs,
            List<ValidatePINResult> validatePinResults,
            MitenoCallback<GeneratePUKResult> callback
    ) {
        ensureInitialized();
        // PUK length is fixed at 8 to match getPUKLength(). There is no cipher, and the PUK salt
        // is not biometric protected.
        new GeneratePukTask(
                callback,
                instance.application.getApplicationContext(),
                listOfUserSpecifiedPINs,
                validatePinResults,
                8,
                null, false).executeOnExecutor(instance.executor);
    }


    /**
     * Generates the PUK.
     *
     * @param validatePinResults       PIN validation results
     * @param listOfUserSpecifiedPINs  PINs
     * @callback callback for result handling
     */
    public static void generatePUK(
            List<PIN> listOfUserSpecifiedPINs,
            List<ValidatePINResult> validatePinResults,
            Cipher pinCipher,
            boolean isPukSaltProtected,
            MitenoCallback<GeneratePUKResult> callback
    ) {
        ensureInitialized();
        // Same fixed length of 8; the cipher and salt-protection flag are passed as given.
        new GeneratePukTask(
                callback,
                instance.application.getApplicationContext(),
                listOfUserSpecifiedPINs,
                validatePinResults,
                8,
                pinCipher,
                isPukSaltProtected
        ).executeOnExecutor(instance.executor);
    }

    /**
     * Get all key ids and their metadata.
     *
     * @return A list is always returned (can be empty, if there are no keys)
     */
    public static List<KeyMetaData> getAllKeyMetaData() {
        // Runs on the calling thread and reads storage once per key. Purpose comes from
        // repository.getKeyName(keyId).
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application);
        ArrayList<KeyMetaData> keyMetaData = new ArrayList<>();
        for (String keyId : repository.getAllKeyIds()) {
            boolean isPinBlocked = repository.isPinBlocked(keyId);
            boolean isAutoGenerated = repository.isAutoGenerated(keyId);
            String purpose = repository.getKeyName(keyId);
            boolean isMRTD = repository.isMRTDEntry(keyId);
            keyMetaData.add(new KeyMetaData(
                    keyId,
                    purpose,
                    isAutoGenerated,
                    isPinBlocked,
                    isMRTD));
        }
        return keyMetaData;
    }

    /**
     * Get all key ids and their metadata for keys that do not have autogenerated pins.
     *
     * @return A list is always returned (can be empty, if there are no keys)
     */
    public static List<KeyMetaData> getAllNonBiometricKeyMetaData() {
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application);
        ArrayList<KeyMetaData> keyMetaData = new ArrayList<>();
        for (String keyId : repository.getAllKeyIds()) {
            boolean isPinBlocked = repository.isPinBlocked(keyId);
            boolean isAutoGenerated = repository.isAutoGenerated(keyId);
            boolean isMRTD = repository.isMRTDEntry(keyId);
            String purpose = repository.getKeyName(keyId);
            if (!isAutoGenerated) {
                keyMetaData.add(new KeyMetaData(
                        keyId,
                        purpose,
                        isAutoGenerated,
                        isPinBlocked,
                        isMRTD)
                );
            }
        }
        return keyMetaData;
    }

    /**
     * Get a key's metadata.
     *
     * @return The metadata for the provided keyId.
     */
    public static KeyMetaData getKeyMetaData(String keyId) {
        // Reads storage for the given id without checking first that the key exists.
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application);
        boolean isPinBlocked = repository.isPinBlocked(keyId);
        boolean isAutoGenerated = repository.isAutoGenerated(keyId);
        String purpose = repository.getKeyName(keyId);
        boolean isMRTD = repository.isMRTDEntry(keyId);
        return new KeyMetaData(
                keyId,
                purpose,
                isAutoGenerated,
                isPinBlocked,
                isMRTD);
    }


    /**
     * Get the registered msisdn stored in the preferences
     */
    public static String getMsisdn() {
        // Reads the "alaudacore" preferences file. Returns null if no msisdn is stored. There is
        // no initialization check.
        return instance.application.getApplicationContext().getSharedPreferences(
                "alaudacore",
                Context.MODE_PRIVATE
        ).getString("msisdn", null);
    }

    /**
     * Must stay equal to the 8 passed to GeneratePukTask in generatePUK.
     */
    public static int getPUKLength() {
        return 8;
    }

    /**
     * Get details of the end-user operating the mobile app.
     *
     * @param callback callback for result handling
     */
    public static void getUserDetails(MitenoCallback<GetUserDetailsResult> callback) {
        ensureInitialized();
        new GetUserDetailsTask(callback, instance.application.getApplicationContext()).executeOnExecutor(instance.executor);
    }

    /**
     * Initialize a biometric Cipher for the given key
     */
    public static Cipher initBiometricCipher(String keyId) throws MitenoException {
        // Runs synchronously; failures surface as MitenoException. There is no initialization
        // check.
        return new MitenoSign(instance.application.getApplicationContext()).initBiometricCipher(keyId);
    }

    /**
     * Initialize a Cipher for biometric PIN protection.
     */
    public static Cipher initPINProtectionCipher() throws MitenoException {
        // Every failure from RemotePartCipher is wrapped in MitenoException.
        try {
            return new RemotePartCipher().getPinCipher();
        } catch (Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Initialize the Miteno client. Must be called before interacting with the Miteno client.
     *
     * @param application The Application context
     */
    public static void initialize(Application application) {
        // Each call replaces the previous instance and its executor. Tasks already queued stay on
        // the old executor.
        instance = new MitenoClient(application);
    }

    /**
     * Check if any of the user's PINs are blocked.
     *
     * @return true if any of the user's PINs are blocked.
     */
    public static boolean isAnyPINBlocked() {
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application.getApplicationContext());
        return repository.hasAnyBlockedPin();
    }

    public static boolean isInitialized() {
        // Also false if the client was built with a null application.
        return instance != null && instance.application != null;
    }

    public static boolean isPUKBiometricProtected() {
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application.getApplicationContext());
        return repository.isPukSaltProtected();
    }

    /**
     * <p>Check if the PUK is blocked.</p>
     */
    public static boolean isPUKBlocked() {
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application.getApplicationContext());
        return repository.isPukBlocked();
    }

    /**
     * Returns true if the PUK has been generated.
     */
    public static boolean isPUKGenerated() {
        ensureInitialized();
        PinRepository repository = new PinRepository(instance.application.getApplicationContext());
        return repository.isPukGenerated();
    }

    public static void pdfPresign(String certificateAlias, MitenoCallback<PdfPresignResult> callback) {
        ensureInitialized();
        new PdfPresignTask(
                certificateAlias,
                callback,
                instance.application.getApplicationContext()).executeOnExecutor(instance.executor);
    }

    /**
     * Polls mssp of new remote messages.
     */
    public static void poll(MitenoCallback<MitenoRemoteMessage> callback) {
        ensureInitialized();
        new PollSignatureTask(callback, instance.application.getApplicationContext()).executeOnExecutor(instance.executor);
    }

    /**
     * Use when the user forgets the PIN and must recover it with the PUK.
     *
     * @param pins    List of PINs
     * @param validatePukResult Result of the PUK validation
     * @param cipher  Cipher for PIN protection. Can be obtained by <code>initPINProtectionCipher()</code>
     * @callback callback for result handling
     */
    public static void recoverPIN(
            List<PIN> pins,
            ValidatePUKResult validatePukResult,
            Cipher cipher,
            MitenoCallback<RecoverPINResult> callback
    ) {
        ensureInitialized();
        new RecoverPinTask(
                callback,
                instance.application.getApplicationContext(), pins, validatePukResult, cipher).executeOnExecutor(instance.executor);
    }

    /**
     * Use when the user forgets the PIN and must recover it with the PUK.
     *
     * @param pins    List of PINs
     * @param validatePukResult Result of the PUK validation
     * @callback callback for result handling
     */
    public static void recoverPIN(
            List<PIN> pins,
            ValidatePUKResult validatePukResult,
            MitenoCallback<RecoverPINResult> callback
    ) {
        ensureInitialized();
        new RecoverPinTask(
                callback,
                instance.application.getApplicationContext(), pins, validatePukResult, null).executeOnExecutor(instance.executor);
    }

    /**
     * Resend verification code
     *
     * @param verifyActivationCodeResult VerifyActivationCodeResult retrieved earlier with <code>verifyActivationCode</code> method
     * @callback callback for result handling
     */
    public static void resendVerificationCode(
            ActivationCode activationCode,
            VerifyActivationCodeResult verifyActivationCodeResult,
            MitenoCallback<ResendVerificationResult> callback
    ) {
        ensureInitialized();
        new ResendVerificationTask(
                callback,
                instance.application.getApplicationContext(),
                verifyActivationCodeResult,
                activationCode).executeOnExecutor(instance.executor);
    }

    /**
     * Same as {@link #reset(String)} without a reset token.
     */
    public static void reset() {
        // Passes a null token.
        reset(null);
    }

    /**
     * Runs a reset; the result is only logged.
     *
     * @param resetToken reset token, or null
     */
    public static void reset(String resetToken) {
        // There is no ensureInitialized() here. The caller never sees the outcome, because success
        // and both failure kinds are only logged under "MitenoClient".
        new ResetTask(
                new MitenoCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The cast assumes ResetTask delivers a ResetResult; anything else throws
                        // ClassCastException on the callback thread.
                        ResetResult resetResult = (ResetResult) result;
                        Log.d("MitenoClient", "Reset succeeded");
                    }

                    @Override
                    public void onMitenoException(MitenoException e) {
                        Log.d("MitenoClient", "Reset failed", e);
                    }

                    @Override
                    public void onNetworkException(NetworkException e) {
                        Log.d("MitenoClient", "Reset failed", e);
                    }
                },
                instance.application.getApplicationContext(),
                resetToken
        ).executeOnExecutor(instance.executor);
    }

    /**
     * Sends fault to MSSP.
     *
     * @param errorCode        ErrorCode to send
     * @param signatureRequest SignatureRequest object previously returned by poll()
     * @callback callback for result handling
     */
    public static void sendFault(
            ErrorCode errorCode,
            SignatureRequest signatureRequest,
            MitenoCallback<SendFaultResult> callback
    ) {
        ensureInitialized();
        // Needs the SignatureRequest from poll(); the other overload sends just a transId.
        new SendFaultTask(
                callback,
                instance.application.getApplicationContext(),
                errorCode,
                signatureRequest).executeOnExecutor(instance.executor);
    }

    /**
     * Sends fault without sigreq information
     *
     * @param errorCode ErrorCode to send
     * @transId transaction id
     * @callback callback for result handling
     */
    public static void sendFault(
            ErrorCode errorCode,
            String transId,
            MitenoCallback<SendFaultResult> callback
    ) {
        ensureInitialized();
        new SendFaultTask(
                callback,
                instance.application.getApplicationContext(),
                errorCode,
                transId).executeOnExecutor(instance.executor);
    }

    /**
     * Send the Firebase push token.
     *
     * @param token    FCM token
     * @callback callback for result handling
     */
    public static void sendFirebaseToken(String token, MitenoCallback<SendFirebaseTokenResult> callback) {
        ensureInitialized();
        new SendFirebaseTokenTask(callback, instance.application.getApplicationContext(), token).executeOnExecutor(instance.executor);
    }

    /**
     * Set the MSSP URL.
     *
     * @param url MSS URL
     */
    public static void setMsspUrl(String url) {
        // apply() writes asynchronously, so a crash right after may lose the value. There is no
        // initialization check.
        instance.application.getApplicationContext().getSharedPreferences(
                "alaudacore",
                Context.MODE_PRIVATE
        ).edit().putString("msspurl", url).apply();
    }

    /**
     * Set the secondary URL.
     *
     * @param url secondary URL
     */
    public static void setSecondaryUrl(String url) {
        // Same preferences file and async write as setMsspUrl, under the key "secondaryurl".
        instance.application.getApplicationContext().getSharedPreferences(
                "alaudacore",
                Context.MODE_PRIVATE
        ).edit().putString("secondaryurl", url).apply();
    }

    /**
     * <p>Sign the signature request using the provided pin</p>
     *
     * @param pin              PIN verified
     * @param signatureRequest Signature Request to sign
     * @callback callback for result handling
     */
    public static void sign(
            String pin,
            SignatureRequest signatureRequest,
            MitenoCallback<SignatureResult> callback
    ) {
        ensureInitialized();
        // The null cipher means no biometric PIN protection; biometricSign also ends up here.
        new SignTask(
                callback,
                instance.application.getApplicationContext(),
                signatureRequest,
                pin, null).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Sign the signature request using the provided pin</p>
     *
     * @param pin              PIN verified
     * @param signatureRequest Signature Request to sign
     * @param cipher           The Cipher for PIN protection
     * @callback callback for result handling
     */
    public static void sign(
            String pin,
            Cipher cipher,
            SignatureRequest signatureRequest,
            MitenoCallback<SignatureResult> callback
    ) {
        ensureInitialized();
        new SignTask(
                callback,
                instance.application.getApplicationContext(),
                signatureRequest,
                pin,
                cipher).executeOnExecutor(instance.executor);
    }

    public static void thirdPartyAuthn(ThirdPartyAuthReq request, MitenoCallback<SignatureRequest> callback) {
        ensureInitialized();
        // The request is unpacked on the calling thread, so a null request throws
        // NullPointerException before any task is queued.
        new ThirdPartyAuthnTask(
                callback,
                instance.application.getApplicationContext(),
                request.getApId(),
                request.getDtbd(),
                request.getApiKey(),
                request.getAppName(),
                request.getVersion(),
                request.getSignatureProfile()).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Function used to verify the End-user's PIN.</p>
     *
     * @param pin      PIN to verify
     * @param callback Callback used get result
     */
    public static void validatePIN(PIN pin, MitenoCallback<ValidatePINResult> callback) {
        ensureInitialized();
        // The null cipher selects validation without biometric PIN protection.
        new ValidatePinTask(
                callback,
                instance.application.getApplicationContext(),
                pin,
                null
        ).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Function used to verify the End-user's PIN.</p>
     *
     * @param pin      PIN to verify
     * @param cipher   Cipher for PIN protection
     * @param callback Callback used get result
     */
    public static void validatePIN(PIN pin, Cipher cipher, MitenoCallback<ValidatePINResult> callback) {
        ensureInitialized();
        new ValidatePinTask(
                callback,
                instance.application.getApplicationContext(),
                pin, cipher).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Verify PUK</p>
     *
     * @param puk PUK
     * @param callback Callback used get result
     */
    public static void validatePUK(String puk, MitenoCallback<ValidatePUKResult> callback) {
        ensureInitialized();
        // The null cipher selects validation without biometric PUK protection.
        new ValidatePukTask(
                callback,
                instance.application.getApplicationContext(),
                puk, null).executeOnExecutor(instance.executor);
    }

    /**
     * <p>Verify PUK</p>
     *
     * @param puk     PUK
     * @param cipher  Cipher for PUK protection
     * @callback callback for result handling
     */
    public static void validatePUK(String puk, Cipher cipher, MitenoCallback<ValidatePUKResult> callback) {
        ensureInitialized();
        new ValidatePukTask(
                callback,
                instance.application.getApplicationContext(),
                puk, cipher).executeOnExecutor(instance.executor);
    }

    /**
     * Verify an activation code
     *
     * @param activationCode QR code tokens are contained within this object
     * @callback callback for result handling
     */
    public static void verifyActivationCode(
            ActivationCode activationCode,
            MitenoCallback<VerifyActivationCodeResult> callback
    ) {
        ensureInitialized();
        // Sends the parsed code unchanged; this method does not call isValid().
        new VerifyActivationCodeTask(
                callback,
                instance.application.getApplicationContext(),
                activationCode
        ).executeOnExecutor(instance.executor);
    }
}
