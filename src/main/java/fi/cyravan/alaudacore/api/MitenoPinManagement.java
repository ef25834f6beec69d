package fi.cyravan.alaudacore.api;

import android.content.Context;
import android.util.Base64;

import lombok.SneakyThrows;

import app.pin.PinGenerator;
import app.pin.PinRepository;

import app.pin.crypto.DefaultPinEncryptor;
import app.pin.crypto.JsonRequestCodec;
import app.pin.crypto.MessageCodec;
import app.pin.crypto.PinCrypto;
import app.pin.crypto.PinStoreFactory;
import app.pin.crypto.RemotePartCipher;
import app.pin.crypto.ResponseCodec;
import app.pin.crypto.SplitSecret;

import transport.ContextBridge;

import miteno.message.MitenoMessage;
import miteno.message.ErrorPayload;
import miteno.message.MessageParams;
import miteno.message.MessageTarget;
import miteno.message.ServerBBody;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;

/**
 * Object for performing PIN and PUK management operations.
 *
 * Usage:
 *   MitenoPinManagement apm = new MitenoPinManagement(context);
 *   apm.generatePUK( pins, ..., cipher );
 */
public class MitenoPinManagement {

	private final Context              context;
	private final ContextBridge        transport;
	private final MessageCodec apiClient;


	/**
	 * Create a new PIN management object
	 * @param context Android app context 
	 */
	public MitenoPinManagement(Context context) {
		this.context           = context;
		this.transport         = new ContextBridge(context);
		this.apiClient         = new MessageCodec(
				new JsonRequestCodec(PinStoreFactory.create()),
				new ResponseCodec(PinStoreFactory.create()), context);
	}


	/**
	 * Turns a backend error into an MitenoException. Only PIN_BLOCKED has a side effect: the key
	 * of the given PIN is marked blocked in the local repository before the exception is returned,
	 * so the caller must still throw it.
	 */
	private MitenoException mapError(ErrorPayload error, PIN pin){
		ErrorCode ec = ErrorCode.resolveError(error.getErrorCode());
		if (ec == ErrorCode.WRONG_PIN)  {
			return new MitenoException(ErrorCode.WRONG_PIN);
		} else if (ec == ErrorCode.PIN_BLOCKED) {
			new PinRepository(this.context).blockPin(pin.getKeyId());
			return new MitenoException(ErrorCode.PIN_BLOCKED);
		}
		return new MitenoException(ErrorCode.resolveError(error.getErrorCode()));
	}

	/**
	 * Reads the stored uuid, or null when none has been saved. Every request in this class is
	 * addressed by this value or by a transaction id.
	 */
	private String getUuid(){
		return context.getSharedPreferences("alaudacore",Context.MODE_PRIVATE).getString("uuid",null);
	}

	/**
	 * Sets the local PUK-blocked flag; any code other than PIN_BLOCKED leaves the repository
	 * untouched.
	 */
	private void markPukBlocked(ErrorCode errorCode) {
		if (errorCode == ErrorCode.PIN_BLOCKED) {
			new PinRepository(context).setPukBlocked(true);
		}
	}




    /**
     * This function is used for changing a PIN.
     * {@link #validatePIN} must be called before calling this function.
     * @param oldPin          The entered old PIN ( a non-null entry is required ) which needs to be changed
     * @param newPin          The entered new PIN ( a non-null entry is required )
     * @param validationData  Data obtained from {@link #validatePIN}, which is used by the server for validation security check
     * @param cipher          The decryption Cipher for the locally stored PIN data
     * @return A {@link ChangePINResult} containing whether the old PIN was changed to the new PIN.
     */
	@SneakyThrows
	public ChangePINResult changePIN(PIN oldPin, PIN newPin, ValidatePINResult validationData, Cipher cipher) {
		// Checks only for null. The key id of newPin, not oldPin, selects the stored data, so both
		// PINs are expected to belong to the same key.
		if(oldPin == null || newPin == null)
			throw new IllegalArgumentException("Missing PIN");

		try {
			String keyid = newPin.getKeyId();
			PinRepository pdb = new PinRepository(context);

			RemotePartCipher decryptor = new RemotePartCipher();
			decryptor.setDecryptionKey(cipher);
			String remotePart = pdb.getRemotePart(keyid, decryptor);
			String salt       = pdb.getPinSalt(keyid);

			String ouuid = getUuid();

			// A fresh 16-byte salt goes into the verifier sent to the server. It is saved locally
			// only after the server accepts the change, so a failed request leaves the old salt in
			// place.
			byte[] newSalt = new byte[16];
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(newSalt);
			String verifier = PinCrypto.createVerifier(newPin.getPinArr(), ouuid, newSalt);

			// The transaction id from validatePIN ties this change to the PIN check that was just
			// passed.
			MitenoMessage message = this.apiClient.createChangePinRequest(keyid, verifier, MessageTarget.forTransId(validationData.getTransId()));
			String pollResponse = this.transport.sendMessage(message);

			MitenoMessage response = this.apiClient.decodeJsonMessage(pollResponse);

			// Here an unencrypted response means success and an encrypted one carries an error.
			// The local hash is re-encrypted only in the success branch, so local and server state
			// change together.
			if (! response.isEncrypted() ) {
				String newPinHash = DefaultPinEncryptor.recoverPinHash(oldPin.getPinArr(), salt, remotePart);

				pdb.encryptPinForKey(keyid, newPinHash, newPin, decryptor);
				pdb.saveSalt(newPin, keyid, newSalt, decryptor);

				return new ChangePINResult("success");
			}

			// Error bodies map straight to their code; unlike mapError, a PIN_BLOCKED reply does
			// not block the key locally.
			if (response.getBody() instanceof ErrorPayload){
				ErrorPayload err = (ErrorPayload) response.getBody();
				throw new MitenoException(ErrorCode.resolveError(err.getErrorCode()));

			} else {
				throw new MitenoException(ErrorCode.INTERNAL_ERROR);
			}

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (MitenoException e){
			throw e;

		} catch (Exception e){
			throw new MitenoException(e);
		}
	}


	/**
	 * This function is used for Generating a PUK ( Personal Unblocking Key).
	 * This function is called when there is no PUK present.
	 * {@link #validatePIN(PIN, Cipher)} must be called before calling this function.
	 * @param pins The entered PINs ( a non-null list is required ) which should have a one to one correspondence with verifyPinResults
	 * @param verifyPinResults Data obtained from each {@link #validatePIN} and has a one to one correspondence with pins ( non-null required )
	 * @param pukLength Length of PUK to generate
	 * @param cipher The decryption Cipher for the locally stored PIN data
	 * @param pukWithBiometrics Flag stored along with the PUK salt
	 * @return A {@link GeneratePUKResult} containing a PUK generated.
	 */
	@SneakyThrows
	public GeneratePUKResult generatePUK(List<PIN> pins, List<ValidatePINResult> verifyPinResults, int pukLength, Cipher cipher, boolean pukWithBiometrics) {
		try{
			// pins and verifyPinResults are paired by index, so the two lists must have the same
			// length and order. A null list throws NPE, which the generic catch wraps.
			if(pins.size() != verifyPinResults.size())
				throw new MitenoException(ErrorCode.INTERNAL_ERROR);

			// The PUK exists only in memory and in the returned result. After this call it can
			// only be recovered through the shares stored under it.
			char[] puk = PinGenerator.generate(pukLength);

			RemotePartCipher decryptor = new RemotePartCipher();
			decryptor.setDecryptionKey(cipher);
			String ouuid = getUuid();

			PinRepository pdb = new PinRepository(context);
			byte[] salt = new byte[16];
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(salt);

			// The PUK salt is saved before the request is sent, so a failed request still
			// overwrites any earlier PUK salt.
			pdb.savePukSalt(salt, pukWithBiometrics, decryptor);
			String verifier = PinCrypto.createVerifier(puk, ouuid, salt);

			HashMap<String, String> serverShares = new HashMap<>();
			HashMap<String, String> localShares = new HashMap<>();
			HashMap<String, String> verifyTransIds = new HashMap<>();
			// Each PIN's remasked hash is split into two shares: the mask share goes to the server
			// and the random share is kept for local storage. Neither share alone rebuilds the
			// hash.
			for(int i=0; i<pins.size(); i++){
				PIN pin = pins.get(i);
				ValidatePINResult pinResult = verifyPinResults.get(i);
				String keyid = pin.getKeyId();
				String remotePart = pdb.getRemotePart(keyid, decryptor);
				String pinSalt = pdb.getPinSalt(keyid);
				String remaskedPinHash = DefaultPinEncryptor.remaskPinHash(pin.getPinArr(),pinSalt, remotePart);

				// Split into mask and random parts
				SplitSecret ss = SplitSecret.fromCombined(Base64.decode(remaskedPinHash, Base64.NO_WRAP));

				// Mask share is sent to the backend
				serverShares.put(keyid, ss.getMaskShare());

				// Random share is kept locally
				localShares.put(keyid, ss.getRandomShare());

				// Maps each key to the transaction of its own PIN validation, so the server can
				// check every PIN separately.
				verifyTransIds.put(keyid, pinResult.getTransId());
			}


			MitenoMessage requestMessage = this.apiClient.createGeneratePukRequest(verifier, serverShares, verifyTransIds, MessageTarget.forUuid(ouuid));
			String pollResponse = this.transport.sendMessage(requestMessage);
			MitenoMessage message = this.apiClient.decodeJsonMessage(pollResponse);

			if (! message.isEncrypted() ) {
				// Each random share is stored under the key's storage id, encrypted with the PUK
				// and a fresh 16-byte salt. recoverPIN later reads it back with the same PUK.
				for(String keyId : localShares.keySet()){

					// Store the random share protected with the PUK
					String storageKeyId = pdb.getPinStorageKey(keyId);
					PIN pin = PIN.newPIN(puk, storageKeyId);
					byte[] shareSalt = new byte[16];
					rnd.nextBytes(shareSalt);

					String localShare = localShares.get(keyId);
					pdb.encryptPinForKey(storageKeyId, localShare, pin, decryptor);
					pdb.saveSalt(pin, storageKeyId, shareSalt, decryptor);
				}
				// The PUK flags are updated only after all shares have been stored.
				pdb.setPukGenerated(true);
				pdb.setPukBlocked(false);
				return new GeneratePUKResult("success", puk);
			}
			else {
				if (message.getBody() instanceof ErrorPayload){
					ErrorPayload err     = (ErrorPayload) message.getBody();
					ErrorCode    errCode = ErrorCode.resolveError( err.getErrorCode() );
					throw new MitenoException(errCode);

				} else {
					throw new MitenoException(ErrorCode.INTERNAL_ERROR, "Unknown error (could not parse error payload)");
				}
			}

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (MitenoException e){
			throw e;

		} catch (Exception e){
			throw new MitenoException(e);
		}
	}


	/**
	 * This function is used for recovering a PIN and setting a new PIN.
	 * {@link #validatePUK(char[], Cipher)} must be called before calling this function.
	 * @param pins List of pins to be reset (usually one).
	 * @param validatePukResult Data obtained from {@link #validatePUK}
	 * @param cipher The decryption Cipher for the locally stored PIN data
	 * @return A {@link RecoverPINResult} containing whether the PIN was created.
	 */
	@SneakyThrows
	public RecoverPINResult recoverPIN(List<PIN> pins, ValidatePUKResult validatePukResult, Cipher cipher) {

		// The repository and decryptor are created before the loop so that every PIN uses the same
		// cipher.
		PinRepository   pdb = new PinRepository(context);
		SecureRandom    rnd = new SecureRandom();
		RemotePartCipher decryptor = new RemotePartCipher();
		try {
			// A bad cipher is reported as INTERNAL_ERROR before any PIN is touched.
			decryptor.setDecryptionKey(cipher);
		} catch (Exception e) {
			throw new MitenoException(ErrorCode.INTERNAL_ERROR);
		}
		String transId = validatePukResult.getTransId();
		char[] puk = validatePukResult.getPukChars();
		// Server shares are keyed by key id, matching the map sent by generatePUK. A key with no
		// share gives a null serverShare here.
		Map<String, String> serverShares = validatePukResult.getServerParts();

		HashMap<String, String> verifiers = new HashMap<>();

		// Local state changes for each PIN before the server is contacted. If the later request
		// fails, the new local hash and salt are already written.
		for (PIN pin : pins) {
			String keyId = pin.getKeyId();
			String storageKeyId = pdb.getPinStorageKey(keyId);

			String serverShare = serverShares.get(keyId);

			try {
				// Share stored under the PUK
				String localShare = pdb.getRemotePart(storageKeyId, decryptor);

				String salt = pdb.getPinSalt(storageKeyId);

				// Recover the share with the PUK
				String createdPinHash =
						DefaultPinEncryptor.recoverPinHash(puk, salt, localShare);

				// Combine the backend share with the local one
				SplitSecret ss =
						SplitSecret.fromBase64Shares(createdPinHash, serverShare);

				// The rebuilt hash is re-encrypted under the new PIN, which takes the place of the
				// old PIN's protection.
				pdb.encryptPinForKey(keyId, ss.getCombined(), pin, decryptor);

				// Unlike the 16-byte salts used in the other methods, this salt is 32 bytes long.
				// It is stored with the PIN and used in the verifier sent to the server.
				byte[] newSalt = new byte[32];
				rnd.nextBytes(newSalt);
				String verifier = PinCrypto.createVerifier(pin.getPinArr(), getUuid(), newSalt);
				pdb.storePin(pin, newSalt, keyId, decryptor);
				verifiers.put(keyId, verifier);

			} catch (IOException | GeneralSecurityException e) {
				throw new MitenoException(e);
			}
		}

		// Sends the new verifiers for all PINs in one request under the PUK validation's
		// transaction.
		try {
			MitenoMessage requestMessage = this.apiClient.createRecoverPinRequest(verifiers, MessageTarget.forTransId(transId));
			String         pollResponse   = this.transport.sendMessage(requestMessage);
			MitenoMessage  responseMessage= this.apiClient.decodeJsonMessage(pollResponse);

			if (responseMessage.isEncrypted() ) {
				if (responseMessage.getBody() instanceof ErrorPayload){
					ErrorPayload err     = (ErrorPayload) responseMessage.getBody();
					ErrorCode    errCode = ErrorCode.resolveError( err.getErrorCode() );
					throw new MitenoException(errCode);
				}
				else {
					throw new MitenoException(ErrorCode.INTERNAL_ERROR);
				}
			}

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (MitenoException e){
			throw e;

		} catch (Exception e){
			throw new MitenoException(e);
		}

		// reset PIN counters only if no exception thrown
		pdb.resetPins(pins);
		// Reached only when every step above succeeded, so the PIN counters are reset only then.
		return new RecoverPINResult("success");
	}


	/**
	 * This function is used for Validating a PUK entered by the user with the backend.
	 * This function confirms the PUK is valid.
	 * @param puk The entered PUK ( a non-null entry is required )
	 * @param cipher The decryption Cipher for the locally stored PIN data
	 * @return A {@link ValidatePUKResult} containing whether the PUK is valid.
	 */
	@SneakyThrows
	public ValidatePUKResult validatePUK(char[] puk, Cipher cipher) {
		PinRepository pdb = new PinRepository(context);
		String ouuid  = getUuid();

		try {
			RemotePartCipher decryptor = new RemotePartCipher();
			decryptor.setDecryptionKey(cipher);
			// The PUK salt saved by generatePUK is needed to rebuild the same login hash the
			// server knows.
			byte[] salt = pdb.getPukSalt(decryptor);
			String pukHash = PinCrypto.computeLoginHash(puk,ouuid,salt);
			MitenoMessage requestMessage = this.apiClient.createSrp6InitRequest(pukHash, "puk", MessageTarget.forUuid(ouuid));
			String pollResponse  = this.transport.sendMessage(requestMessage);
			MitenoMessage responseMessage= this.apiClient.decodeJsonMessage(pollResponse);
			// The cast assumes the init reply is a server B value. An error body fails the cast,
			// which the generic catch wraps.
			ServerBBody serverB = (ServerBBody) responseMessage.getBody();
			// Two-round exchange: the login hash is sent first, then a client proof computed from
			// the server's B and its scrambler.
			String clientProof = PinCrypto.computeClientProof(pukHash, serverB.getServerB(), PinCrypto.computeScrambler(serverB.getServerB()));
			MitenoMessage resultMessage = this.apiClient.createVerifyPukRequest(clientProof,  MessageTarget.forTransId(responseMessage.getTransId()));

			String result = this.transport.sendMessage(resultMessage);
			MitenoMessage finalMessage = this.apiClient.decodeJsonMessage(result);

			if (! finalMessage.isEncrypted() ) {
				final MessageParams params = (MessageParams) finalMessage.getBody();
				// The PUK chars and server parameters are carried in the result so that recoverPIN
				// can rebuild the shares.
				return new ValidatePUKResult("success", finalMessage.getTransId(), puk, params.getAction(), params.getParams());
			}
			else {
				if (finalMessage.getBody() instanceof ErrorPayload){
					ErrorPayload err = (ErrorPayload) finalMessage.getBody();
					ErrorCode errCode = ErrorCode.resolveError( err.getErrorCode() );
					// A PIN_BLOCKED answer to a PUK check marks the PUK as blocked, not a PIN.
					markPukBlocked(errCode);
					throw new MitenoException(errCode);

				} else {
					throw new MitenoException(ErrorCode.INTERNAL_ERROR);
				}
			}

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (MitenoException e){
			throw e;

		} catch (Exception e){
			throw new MitenoException(e);
		}

}


	/**
	 * This function is used for validating a PIN entered by the user with the backend.
	 * This function must be called before {@link #generatePUK(List, List, int, Cipher, boolean)}
	 * and {@link #changePIN(PIN, PIN, ValidatePINResult, Cipher)}.
     * @param enteredPIN  The entered PIN ( a non-null entry is required )
     * @param cipher      The decryption Cipher for the locally stored PIN data
     * @return A {@link ValidatePINResult} containing whether the pin was validated.
     */
	@SneakyThrows
	public ValidatePINResult validatePIN(PIN enteredPIN, Cipher cipher) {
		
		if (enteredPIN == null) {
			throw new IllegalArgumentException("Null PIN");
		}

		try {
			String   keyId  = enteredPIN.getKeyId();
			String   ouuid  = getUuid();

			// Prepare decryption of the local PIN data with the given cipher
			RemotePartCipher decryptor = new RemotePartCipher();
			decryptor.setDecryptionKey(cipher);

			// Decrypt the PIN salt
			PinRepository pinDb = new PinRepository(this.context);
			String pinSalt = pinDb.getDecryptedSalt(keyId, decryptor);
			// Fails when the user has no stored salt or uuid, which shows no activation has
			// happened.
			if(pinSalt == null || ouuid == null || enteredPIN.getPinArr() == null)
				throw new IllegalStateException("Missing PIN data. Is the user activated?");

			// L(p)
			String loginHash = PinCrypto.computeLoginHash( enteredPIN.getPinArr(), ouuid, Base64.decode(pinSalt, Base64.NO_WRAP));

			// 1. App --(L(p))-> Server
			MitenoMessage  message = this.apiClient.createSrp6InitRequest(loginHash, keyId, MessageTarget.forUuid(ouuid));
			String pollResponse    = this.transport.sendMessage(message);
			MitenoMessage response = this.apiClient.decodeJsonMessage(pollResponse);

			// An error at init, such as a wrong PIN, is mapped through mapError, so PIN_BLOCKED
			// also blocks this key locally.
			if (response.getBody() instanceof ErrorPayload){
				ErrorPayload err = (ErrorPayload) response.getBody();
				throw mapError(err, enteredPIN);

			} else {
				// 2. App <-(sV)-- Server
				ServerBBody serverB = (ServerBBody) response.getBody();

				// 3. App --(cl)-> Server
				String scrambler = PinCrypto.computeScrambler(serverB.getServerB());
				String clientProof = PinCrypto.computeClientProof(loginHash, serverB.getServerB(), scrambler);
				MitenoMessage  verifyMsg  = this.apiClient.createSrp6VerifyRequest(clientProof, MessageTarget.forTransId(response.getTransId()));
				String         pollResponse2 = this.transport.sendMessage( verifyMsg );
				MitenoMessage  finalMessage = this.apiClient.decodeJsonMessage(pollResponse2);

				// An encrypted final reply is read as an error payload; any other body fails the
				// cast and ends up as INTERNAL_ERROR.
				if (finalMessage.isEncrypted()){
					MitenoMessage          errorMessage = this.apiClient.decodeJsonMessage(pollResponse2);
					ErrorPayload errPayload = (ErrorPayload) errorMessage.getBody();
					throw mapError( errPayload, enteredPIN );

				} else {
						// 4. App <-(TRANS_ID)-- Server
					return new ValidatePINResult(finalMessage.getTransId(), "success");
				}
			}

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (MitenoException e){
			throw e;

		} catch (Exception e){
			throw new MitenoException(e);
		}
	}

}
