/*
 * Client for the Miteno signing service: each network operation builds a request with the
 * MessageCodec, sends it through the ContextBridge transport and decodes the JSON reply into a
 * MitenoMessage whose body type decides the outcome. The app's identity is the "uuid" string in
 * the private "alaudacore" preferences; requests are addressed either by that uuid or by a
 * transaction id. A session starts with appSign or thirdPartyAuthn, whose SignatureRequest carries
 * the key id and transaction id; sign or batchSign then completes it in two round trips, first
 * PIN-derived client parts, then combined shares. Their Cipher argument, such as one from
 * initBiometricCipher, is handed to PinRepository to read the per-key salt and remote part.
 */
package fi.cyravan.alaudacore.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.pin.PinRepository;
import app.pin.crypto.DefaultPinEncryptor;
import app.pin.crypto.EncryptedPreferences;
import app.pin.crypto.JsonRequestCodec;
import crypto.KeystoreSecretKeyStore;
import app.pin.crypto.MessageCodec;
import app.pin.crypto.PinCrypto;
import app.pin.crypto.PinStoreFactory;
import app.pin.crypto.RemotePartCipher;
import app.pin.crypto.ResponseCodec;
import app.pin.crypto.SecretKeyStore;
import app.pin.crypto.ShareTuple;

import miteno.message.MitenoMessage;
import miteno.message.CertificateContainer;
import miteno.message.EncryptedMessage;
import miteno.message.ErrorPayload;
import miteno.message.MessageRecord;
import miteno.message.MessageTarget;
import miteno.message.ServerBBody;
import miteno.message.SignatureCallbackResult;
import miteno.message.StringListBody;

import transport.ContextBridge;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

/**
 * Implements the Miteno SDK API to perform signing and other functions
 */
public class MitenoSign {

    private final Context context;
    /**
     * Builds every outgoing request and decodes every reply; each network operation here goes
     * through it on both sides of a send.
     */
    private final MessageCodec signingApi;
    private final ContextBridge transport;
    /**
     * Key store from its own PinStoreFactory.create() call; only initBiometricCipher reads it, and
     * it casts it to KeystoreSecretKeyStore.
     */
    private final SecretKeyStore keyStore;

    public MitenoSign(Context context) {
        this.context    = context;
        this.transport  = new ContextBridge(context);
        this.signingApi = new MessageCodec(new JsonRequestCodec(PinStoreFactory.create()),
                new ResponseCodec(PinStoreFactory.create()),
                context);
        this.keyStore = PinStoreFactory.create();
    }

    /**
     * All local state this class reads sits in the private "alaudacore" preferences file, under
     * the "uuid" key.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("alaudacore", Context.MODE_PRIVATE);
    }

    /**
     * Turns an error body from a final signing reply into an exception for the caller to throw.
     * For PIN_BLOCKED it first calls PinRepository.blockPin for keyId; WRONG_PIN and every other
     * code just wrap the code from ErrorCode.resolveError, where an unrecognised code gives
     * UNKNOWN_ERROR.
     */
    private MitenoException toException(ErrorPayload error, String keyId) {
        if (ErrorCode.resolveError(error.getErrorCode()) == ErrorCode.WRONG_PIN) {
            return new MitenoException(ErrorCode.WRONG_PIN);
        } else if (ErrorCode.resolveError(error.getErrorCode()) == ErrorCode.PIN_BLOCKED) {
            new PinRepository(context).blockPin(keyId);
            return new MitenoException(ErrorCode.PIN_BLOCKED);
        }
        return new MitenoException(ErrorCode.resolveError(error.getErrorCode()));
    }

    /**
     * Fetches user details addressed by the stored uuid. An error body becomes a MitenoException
     * with the resolved code, any body other than a CertificateContainer is an internal error, and
     * on success the container itself is returned, the type GetUserDetailsResult's constructor
     * accepts.
     */
    public CertificateContainer getUserDetails() throws MitenoException, NetworkException {
        MessageTarget target = MessageTarget.forUuid(getUuid());
        try {
            MitenoMessage request = this.signingApi.createGetUserDetailsRequest(target);
            String resp = this.transport.send(request);
            MitenoMessage response = this.signingApi.decodeJsonMessage(resp);
            if (response.getBody() instanceof ErrorPayload) {
                ErrorPayload error = (ErrorPayload) response.getBody();
                throw new MitenoException(ErrorCode.resolveError(error.getErrorCode()));
            }
            if (!(response.getBody() instanceof CertificateContainer)) {
                throw new MitenoException(ErrorCode.INTERNAL_ERROR);
            }
            return (CertificateContainer) response.getBody();
        } catch (TimeoutException | InterruptedException e) {
            Log.e("MitenoSign", "Failed to get details", e);
            throw new NetworkException(e);
        } catch (Exception e) {
            Log.e("MitenoSign", "Failed to get details", e);
            throw new MitenoException(e);
        }
    }

    /**
     * Returns null when no uuid has been stored; that null is passed to MessageTarget.forUuid as
     * is.
     */
    private String getUuid() {
        return getPreferences().getString("uuid", null);
    }

    /**
     * Prepares the kind of Cipher sign and batchSign accept: AES/CBC/NoPadding in decrypt mode,
     * keyed with the keystore secret for keyId and the IV stored Base64-encoded under that key id
     * in EncryptedPreferences. The cast needs keyStore to be a KeystoreSecretKeyStore. IO and
     * security failures become MitenoException.
     */
    protected Cipher initBiometricCipher(String keyId) throws MitenoException {
        try {
            SecretKey key = ((KeystoreSecretKeyStore) this.keyStore).getSecretKey(keyId);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            EncryptedPreferences prefs = new EncryptedPreferences(context);
            String ivBase64 = prefs.getIv(keyId);
            // An AES block is 16 bytes, so CBC takes a 16-byte IV, which is 24 characters in
            // Base64.
            byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher;
        } catch(IOException | GeneralSecurityException e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Starts an app signing request. An error body becomes an MitenoException with the resolved
     * code, and any other body that is not a MessageRecord counts as an internal error.
     */
    public SignatureRequest appSign(String msisdn, String filehash, String hashAlgo, String language,
                                    String certProfile, String signatureProfile)
            throws MitenoException, NetworkException {
        MessageTarget target = MessageTarget.forUuid(getUuid());
        try {
            MitenoMessage request = this.signingApi.createAppSignRequest(msisdn, filehash, hashAlgo,
                    language, certProfile, signatureProfile, target);

            String resp = this.transport.send(request);

            MitenoMessage response = this.signingApi.decodeJsonMessage(resp);
            if (response.getBody() instanceof ErrorPayload) {
                ErrorPayload error = (ErrorPayload) response.getBody();
                throw new MitenoException(ErrorCode.resolveError(error.getErrorCode()));
            } else if (!(response.getBody() instanceof MessageRecord)){
                throw new MitenoException(ErrorCode.INTERNAL_ERROR);
            }
            MessageRecord msg = (MessageRecord) response.getBody();
            // Pairs the record with the reply's transaction id; sign and batchSign later read the
            // key id, the transaction id and, for batches, the dtbds list from this object.
            return new SignatureRequest(msg, response.getTransId());
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Same flow and error mapping as appSign; only the request is built with create3pSignRequest.
     */
    public SignatureRequest thirdPartyAuthn(String msisdn, String filehash, String hashAlgo,
                                              String language, String certProfile,
                                              String signatureProfile)
            throws MitenoException, NetworkException {
        MessageTarget target = MessageTarget.forUuid(getUuid());
        try {
            MitenoMessage request = this.signingApi.create3pSignRequest(msisdn, filehash, hashAlgo,
                    language, certProfile, signatureProfile, target);
            String resp = this.transport.send(request);
            MitenoMessage response = this.signingApi.decodeJsonMessage(resp);
            if (response.getBody() instanceof ErrorPayload) {
                ErrorPayload error = (ErrorPayload) response.getBody();
                throw new MitenoException(ErrorCode.resolveError(error.getErrorCode()));
            } else if (!(response.getBody() instanceof MessageRecord)){
                throw new MitenoException(ErrorCode.INTERNAL_ERROR);
            }
            MessageRecord msg = (MessageRecord) response.getBody();
            return new SignatureRequest(msg, response.getTransId());
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Completes one signature in two round trips to the request's transaction: first a client part
     * built from the PIN, uuid and decrypted salt, then shares combined from the server's reply
     * and a key derived from the PIN. SneakyThrows lets the checked exceptions thrown below leave
     * without a throws clause, so the compiler does not make callers handle them.
     */
    @SneakyThrows
    public SignatureResult sign(char[] pin, SignatureRequest request, Cipher cipher) {
        try {
            android.util.Log.d("MitenoSign", "Signing signature request " + request);
            RemotePartCipher biometric = new RemotePartCipher();
            biometric.setDecryptionKey(cipher);
            PinRepository pinRepository = new PinRepository(context);

            String keyId   = request.getKeyId();
            String txnId   = request.getTransId();
            String appId   = getPreferences().getString("uuid", null);
            String pinSalt = pinRepository.getDecryptedSalt(keyId, biometric);
            // Inputs are checked in the order salt, uuid, PIN, so when several are missing the
            // salt error is reported; its message lists the key ids the repository holds.
            if (pinSalt == null) {
                android.util.Log.e("MitenoSign", "Missing PIN salt");
                throw new MitenoException(ErrorCode.INVALID_REQ, "Missing PIN salt for keyID=" + keyId + ". Supported KeyIDs: " + pinRepository.getAllKeyIds());
            }
            if (appId == null) {
                android.util.Log.e("MitenoSign", "Missing APP ID");
                throw new MitenoException(ErrorCode.INVALID_REQ, "Missing APP ID");
            }
            if (pin == null) {
                android.util.Log.e("MitenoSign", "Missing PIN");
                throw new MitenoException(ErrorCode.INVALID_REQ, "Missing PIN");
            }

            byte[] salt = Base64.decode(pinSalt, Base64.NO_WRAP);
            String clientPart = PinCrypto.buildPinPart(pin, appId, salt); //Derive client part

            // First round trip: only the PIN-derived part and the key id go out, addressed to the
            // transaction rather than the uuid.
            MitenoMessage initMsg = this.signingApi.createSrp6InitRequest(clientPart, keyId,
                    MessageTarget.forTransId(txnId)); //Send client part to server
            String resp = this.transport.send(initMsg);

            MitenoMessage decoded = this.signingApi.decodeJsonMessage(resp);
            // This cast assumes the first reply is always a ServerBBody. Any other body throws
            // ClassCastException, which surfaces as MitenoException.
            ServerBBody serverPart = (ServerBBody) decoded.getBody();
            byte[] encServerPart = PinCrypto.decodeServerPart(serverPart.getServerB());

            String remote = pinRepository.getRemotePart(keyId, biometric);
            // The AES key mixes the PIN, the salt from getPinSalt and the decrypted remote part;
            // it is combined with the server part on the next line.
            byte[] aesKey = DefaultPinEncryptor.deriveKey(pin, pinRepository.getPinSalt(keyId), remote);

            // combineShares yields a pair whose second element is sent as the remote key part and
            // whose first is sent as the IV, the same roles batchSign's lists give them.
            ShareTuple shares = PinCrypto.combineShares(encServerPart, aesKey);

            MitenoMessage finalMsg = this.signingApi.createSignatureCallbackRequest(
                    shares.getSecond(), shares.getFirst(), MessageTarget.forTransId(txnId));
            String resp2 = this.transport.send(finalMsg);
            MitenoMessage decoded2 = this.signingApi.decodeJsonMessage(resp2);
            // An unencrypted final reply is read as the SignatureCallbackResult; an encrypted one
            // is checked for an error body, mapped through toException so PIN_BLOCKED also calls
            // blockPin, and anything else is an internal error.
            if (!decoded2.isEncrypted()) {
                return ((SignatureCallbackResult) decoded2.getBody()).toSignatureResult();
            } else if (decoded2.getBody() instanceof ErrorPayload) {
                throw toException((ErrorPayload) decoded2.getBody(), keyId);
            } else {
                throw new MitenoException(ErrorCode.INTERNAL_ERROR);
            }
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch (MitenoException e) {
            throw e;
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Batch form of sign: one indexed client part per dtbds entry goes out in a single init
     * message, each returned server part is combined with the PIN-derived key, and all shares go
     * back in one callback. Success yields only the status "success", with no signature data.
     */
    @SneakyThrows
    public BatchSignatureResult batchSign(char[] pin, SignatureRequest request, Cipher cipher) {
        try {
            RemotePartCipher biometric = new RemotePartCipher();
            biometric.setDecryptionKey(cipher);
            PinRepository pinRepository = new PinRepository(context);

            String keyId   = request.getKeyId();
            String txnId   = request.getTransId();
            String appId   = getPreferences().getString("uuid", null);
            String pinSalt = pinRepository.getDecryptedSalt(keyId, biometric);
            // Unlike sign, a missing salt, uuid or PIN gives a bare INVALID_REQ with no message
            // telling which one.
            if (pinSalt == null || appId == null || pin == null) {
                throw new MitenoException(ErrorCode.INVALID_REQ);
            }

            //Prepare client part list
            List<String> clientParts = new ArrayList<>();
            // Index i ties each client part to its dtbds entry; with three entries, parts 0, 1 and
            // 2 are built from the same PIN, uuid and salt. An empty list sends an init with no
            // parts.
            for (int i=0; i<request.getDtbds().size(); i++) {
                String clientPart = PinCrypto.buildIndexedPinPart(pin, appId,
                        Base64.decode(pinSalt, Base64.NO_WRAP), i);
                clientParts.add(clientPart);
            }

            MitenoMessage initMsg = this.signingApi.createMultiSrp6InitRequest(clientParts,
                    keyId, MessageTarget.forTransId(txnId)); //Send client parts to server

            String resp1 = this.transport.send(initMsg); //Get server parts
            MitenoMessage decoded = this.signingApi.decodeJsonMessage(resp1);
            // Any other body type throws ClassCastException, which the generic clause turns into a
            // MitenoException.
            List<String> serverParts = ((StringListBody) decoded.getBody()).getItems();

            //Prepare final signature check parts
            List<String> remoteKeyParts = new ArrayList<>();
            List<String> ivs            = new ArrayList<>();

            // This loops over the server reply, not the request. The remoteKeyParts and ivs lists
            // therefore follow the server's count and order.
            for (int i=0; i<serverParts.size(); i++) {
                //Decode each server part and combine it with the key derived from the PIN
                String serverPart = serverParts.get(i);
                byte[] encServerPart = PinCrypto.decodeIndexedPart(serverPart, i);
                // The remote part and AES key are fetched and derived again on every pass, with
                // inputs that depend only on keyId and the PIN.
                String remote = pinRepository.getRemotePart(keyId, biometric);
                byte[] aesKey = DefaultPinEncryptor.deriveKey(pin,
                        pinRepository.getPinSalt(keyId), remote);
                ShareTuple shares = PinCrypto.combineShares(encServerPart, aesKey);

                // Both lists grow in step, so entry i of remoteKeyParts and of ivs both come from
                // server part i.
                remoteKeyParts.add(shares.getSecond());
                ivs.add(shares.getFirst());
            }

            MitenoMessage finalMsg = this.signingApi.createMultiSignatureCallbackRequest(
                    remoteKeyParts, ivs, MessageTarget.forTransId(txnId));

            String resp2 = this.transport.send(finalMsg);

            MitenoMessage decoded2 = this.signingApi.decodeJsonMessage(resp2);
            // Same reply handling as sign, except an unencrypted reply body is not read and just
            // yields the fixed success status.
            if (!decoded2.isEncrypted()) {
                return new BatchSignatureResult("success");
            } else if (decoded2.getBody() instanceof ErrorPayload) {
                throw toException((ErrorPayload) decoded2.getBody(), keyId);
            } else {
                throw new MitenoException(ErrorCode.INTERNAL_ERROR);
            }
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch (MitenoException e) {
            throw e;
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Sends the enum's code string, which the String overload resolves back to the same ErrorCode
     * because every code in the enum is distinct.
     */
    public SendFaultResult sendFault(ErrorCode error, String transId)
            throws MitenoException, NetworkException {
        return this.sendFault(error.getCode(), transId);
    }

    /**
     * Reports an error for a transaction. A code not in ErrorCode becomes UNKNOWN_ERROR and null
     * stays null; for example "411" becomes WRONG_PIN. The reply is not read, so the result is
     * "success" whenever send returns without throwing.
     */
    public SendFaultResult sendFault(String error, String transId)
            throws MitenoException, NetworkException {
        try {
            ErrorCode errorCode = ErrorCode.resolveError(error);
            MessageTarget target = MessageTarget.forTransId(transId);
            EncryptedMessage request = this.signingApi.createErrorRequest(errorCode, target);
            this.transport.send(request);
            return new SendFaultResult("success");
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

    /**
     * Decodes an incoming message map only to learn its transaction id, then sends a ping
     * addressed to that transaction; the reply is ignored and nothing is returned.
     */
    public void sendPing(Map<String,String> msg) throws MitenoException, NetworkException {
        try {
            MitenoMessage mitenoMsg = this.signingApi.decodeMessage(msg);
            MessageTarget target = MessageTarget.forTransId(mitenoMsg.getTransId());
            MitenoMessage request = this.signingApi.createPingRequest(target);
            this.transport.send(request);
        } catch(InterruptedException | TimeoutException e) {
            throw new NetworkException(e);
        } catch(Exception e) {
            throw new MitenoException(e);
        }
    }

}
