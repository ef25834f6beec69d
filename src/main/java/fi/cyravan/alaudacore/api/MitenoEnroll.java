/*
 * Runs device activation against a remote service and keeps its state in one private
 * SharedPreferences file. The expected order is verifyActivationCode, then enrollData, then
 * enrollPIN: the first saves the preferred SAM key ref and key ids, the second creates and saves
 * the uuid, and the third needs that uuid to target its request. Each network method creates a
 * fresh ContextBridge, builds a message through one of two MessageCodec channels, sends it
 * synchronously and maps the decoded body or the failure to a result object or exception. The
 * later preference and msisdn calls address the server by the stored uuid.
 */
package fi.cyravan.alaudacore.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.pin.PinRepository;
import app.pin.PrefKeys;
import app.pin.crypto.DefaultPinEncryptor;
import app.pin.crypto.JsonRequestCodec;
import app.pin.crypto.MessageCodec;
import app.pin.crypto.PinCrypto;
import app.pin.crypto.PinStoreFactory;
import app.pin.crypto.RemotePartCipher;
import app.pin.crypto.ResponseCodec;
import app.pin.crypto.StubRemoteVerifier;
import app.pin.crypto.Utf8TextCodec;

import transport.ContextBridge;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import miteno.message.MitenoMessage;
import miteno.message.KeyNamesResponse;
import miteno.message.MapResponse;
import miteno.message.ErrorPayload;
import miteno.message.MessageTarget;
import miteno.message.ParcelableStringPair;
import miteno.message.TokenHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Miteno activation.
 */
public class MitenoEnroll {

	private final Context context;
	/**
	 * Codec built from JsonRequestCodec and ResponseCodec. It builds the SRP6 and typed requests
	 * and decodes the enrollData and enrollPIN responses.
	 */
	private final MessageCodec srpChannel;
	/**
	 * Codec built from Utf8TextCodec and StubRemoteVerifier. It builds the QR verify, enroll data
	 * and retry OTP requests, and decodes the QR verify response.
	 */
	private final MessageCodec dataChannel;

	/**
	 * Each network method replaces this with a new ContextBridge before sending, so no connection
	 * state carries over from one call to the next.
	 */
	private ContextBridge client;

	public MitenoEnroll(Context context) {
		this.context = context;

		this.dataChannel = new MessageCodec (new Utf8TextCodec (), new StubRemoteVerifier (), context) ;
		// The two codec arguments each get their own PinStoreFactory.create() result rather than
		// sharing one instance.
		this.srpChannel  = new MessageCodec (
				new JsonRequestCodec( PinStoreFactory.create() ),
				new ResponseCodec   ( PinStoreFactory.create() ),
				context );
	}


	/**
	 * Verify registration info from the activation code.
	 *
	 * @param activationCode The activation code.
	 * @return Result holding status of the operation or error code on failure.
	 */
	public VerifyActivationCodeResult verifyActivationCode(ActivationCode activationCode) throws MitenoException, NetworkException {
		SharedPreferences prefs = getPrefs();
		// The timeout and URLs are saved before any network call, so they stay saved even if
		// verification then fails.
		prefs.edit()
		.putLong  ("timeout"      , activationCode.getActivationTimeout())
		.putString("msspurl"      , activationCode.getMsspUrl())
		.putString("secondaryurl" , activationCode.getSecondaryUrl())
		.apply();

		this.client = new ContextBridge(context);
		try {
			// Sends every SAM key ref and public key saved by storeKeyRefs, addressed by the
			// activation code's transaction id.
			MitenoMessage msg = this.dataChannel.createVerifyQrRequest(activationCode.getQrToken(), getSamKeys(), MessageTarget.forTransId(activationCode.getTransId()));
			Log.i("MitenoEnroll","Sending req "+msg.getContent());
			String payload = this.client.sendMessage(msg);
			Log.d("MitenoEnroll", "Synch resp " +payload);
			// Only three outcomes exist: a KeyNamesResponse, an ErrorPayload, or any other body
			// type, which is rejected as INVALID_REQ.
			MitenoMessage response = this.dataChannel.decodeJsonMessage(payload);
			if (response.getBody() instanceof KeyNamesResponse) {
				KeyNamesResponse knr = (KeyNamesResponse) response.getBody();
				if (!knr.isSuccess()) {
					// This throw is caught by the generic catch below, but
					// MitenoException(Exception) copies the wrapped code and detail, so the caller
					// still sees INVALID_REQ.
					throw new MitenoException(ErrorCode.INVALID_REQ);
				}

				Log.i("MitenoEnroll", "QR verified");
				PinRepository pinRepository = new PinRepository(context);
				pinRepository.storeKeyIds(knr.getKeyNames());

				Log.d("MitenoEnroll", "UseSamKey="+knr.getUseSamKey());
				storePreferredSamKey(knr.getUseSamKey());

				// The retry token returned here is what resendVerificationCode later reads from
				// this result.
				return new VerifyActivationCodeResult ("success", knr.getRetryToken());

			} else if (response.getBody() instanceof ErrorPayload) {
				Log.d("MitenoEnroll", "Failed to verify QR.");
				ErrorPayload ep        = (ErrorPayload) response.getBody();
				// The server's error code is mapped to a local ErrorCode, and its detail travels
				// with the exception as the sub-code.
				ErrorCode tenantError  = ErrorCode.resolveError(ep.getCode());
				TokenHolder detail     = new TokenHolder(ep.getDetail());
				throw new MitenoException(tenantError, detail);
			} else {
				Log.d("MitenoEnroll", "Unknown payload type");
				throw new MitenoException(ErrorCode.INVALID_REQ);
			}
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (Exception e) {
			throw new MitenoException(e);
		}
	}


	/**
	 * Enroll data from user.
	 *
	 * @param fbToken The firebase token.
	 * @param at Value sent along with the enroll request.
	 * @param activationCode The activation code.
	 * @return Result holding the MSISDN.
	 */
	public EnrollDataResult enrollData(String fbToken, String at, ActivationCode activationCode) throws MitenoException, NetworkException {
		// Same as the four-argument form with useLowSclKey false.
		return enrollData( fbToken, at, activationCode, false);
	}

	/**
	 * Enroll data from user.
	 * 
	 * @param fbToken The firebase token.
	 * @param at Value sent along with the enroll request.
	 * @param activationCode The activation code.
	 * @param useLowSclKey Selects the key variant used for the request.
	 * @return Result holding the MSISDN.
	 */
	public EnrollDataResult enrollData( String fbToken, String at, ActivationCode activationCode, boolean useLowSclKey) throws MitenoException, NetworkException {
		this.client = new ContextBridge(context);

		String transId = activationCode.getTransId();

		SharedPreferences.Editor editor = getPrefs().edit();

		String enrollToken = activationCode.getEnrollToken();
		try {
			// The nonce variant follows the same flag that is passed into the request.
			String nonce = DefaultPinEncryptor.createNonce( useLowSclKey );
			// A new uuid is made on every call and saved before sending, so a retry replaces the
			// uuid from an earlier attempt even if that attempt failed.
			String uuid = UUID.randomUUID().toString();
			editor.putString("uuid", uuid);
			editor.putString("firebaseid", fbToken);
			editor.apply();

			// Both values are null if verifyActivationCode has not saved a preferred key ref;
			// getPreferredSamKey also returns null when the ref is missing.
			String preferredSamKey    = getPreferredSamKey();
			String preferredSamKeyref = getPreferredSamKeyref();
			MitenoMessage msg = this.dataChannel.createEnrollDataRequest(uuid, enrollToken, at, nonce, fbToken, preferredSamKeyref, preferredSamKey, useLowSclKey, MessageTarget.forTransId(transId));
			String payload = this.client.sendMessage(msg);
			// The request goes out through dataChannel, but the reply is decoded with srpChannel.
			MitenoMessage response = this.srpChannel.decodeJsonMessage(payload);
			if (response.getBody() instanceof ParcelableStringPair) {
				ParcelableStringPair msisdnSaltPair = (ParcelableStringPair) response.getBody();
				// The second element of the pair is the msisdn, which is saved; the first is
				// passed back to the caller as the result's first argument.
				String msisdn = msisdnSaltPair.getSecond();
				editor.putString("msisdn", msisdn ).apply();
				return new EnrollDataResult( msisdnSaltPair.getFirst(), msisdn );
			} else if (response.getBody() instanceof ErrorPayload) {
				ErrorPayload errorPayload = (ErrorPayload) response.getBody();
				Log.d("MitenoEnroll", "Enroll failed with error code "+errorPayload.getCode());
				ErrorCode errorCode = ErrorCode.resolveError(errorPayload.getCode());
				TokenHolder detail = new TokenHolder(errorPayload.getDetail());
				throw new MitenoException(errorCode, detail);
			} else {
				Log.d("MitenoEnroll", "Unknown payload type");
				throw new MitenoException(ErrorCode.INVALID_REQ);
			}
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (Exception e) {
			throw new MitenoException(e);
		}
	}


	/**
	 * Resend the verification code.
	 *
	 * @param activationCode The activation code.
	 * @param verifyResult Result holding the retry token that authorizes the request.
	 * @return Status string.
	 */
	public ResendVerificationResult resendVerificationCode(ActivationCode activationCode, VerifyActivationCodeResult verifyResult) throws MitenoException, NetworkException {

		try {
			this.client = new ContextBridge(context);
			// Needs the retry token from an earlier successful verifyActivationCode.
			MitenoMessage msg = this.dataChannel.createRetryOtpRequest(verifyResult.getRetryToken(), MessageTarget.forTransId(activationCode.getTransId()));

			Log.d("MitenoEnroll","Req:"+msg);
			// The reply is not read, so "success" only means the send returned without throwing.
			this.client.sendMessage(msg);
			return new ResendVerificationResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		} 
	}


	/**
	 * Hashes and stores each PIN locally, enrolls the hashes with the server, and then encrypts
	 * the stored PINs with the map the server returns.
	 */
	public EnrollSrp6Result enrollPIN(ActivationCode activationCode, List<PIN> pins) throws MitenoException, NetworkException {
		SharedPreferences prefs = getPrefs();
		// Storing Long.MAX_VALUE makes isActivationTimedOut return false from here on, so PIN
		// enrollment ends the activation time limit.
		prefs.edit().putLong("timeout", Long.MAX_VALUE).apply();

		this.client = new ContextBridge(context);
		String transId = activationCode.getTransId();
		String keyDefStr = activationCode.getKeyDef();

		// This parse runs outside the try, so its exceptions are not wrapped.
		List<KeyDefinition> keyDefs = KeyDefinition.fromString (keyDefStr);
		List<String> pinHashes = new ArrayList<>();
		SecureRandom sRandom  = new SecureRandom();
		PinRepository pinRepository = new PinRepository(this.context);

		String uuid = getPrefs().getString("uuid", null);
		// The uuid comes from enrollData. Without it (for example after clearData) this is thrown
		// directly as INTERNAL_ERROR.
		if (uuid == null) {
			Log.d("MitenoEnroll", "Null app id");
			throw new MitenoException(ErrorCode.INTERNAL_ERROR);
		}

		try {
			boolean hasBioPin = hasBioPin(pins);

			RemotePartCipher cipher = new RemotePartCipher();
			// The cipher's keys are set up only when at least one PIN is biometric-protected.
			if (hasBioPin) {
				cipher.setUpKeys();
			}

			// The loop runs once per key definition and reads the PIN at the same index, so pins
			// must have at least keyDefs.size() entries. With 2 definitions and 1 PIN, pins.get(1)
			// throws, and the catch-all reports it as INTERNAL_ERROR.
			for (int i=0; i<keyDefs.size(); i++) {
				PIN pin = pins.get(i);
				KeyDefinition keyDef = keyDefs.get(i);

				// hash the pin with a fresh random local salt
				byte[] localPinSalt = new byte[32];
				sRandom.nextBytes(localPinSalt);
				// The hash mixes the PIN with the uuid and a new salt, so the same PIN gives a
				// different hash on each enrollment.
				String hexEncodedHash = PinCrypto.hashPinWithSalt(pin.getPinArr(), uuid, localPinSalt);

				pinHashes.add(hexEncodedHash);
				// The PIN, its salt and the key index are stored locally before the server is
				// contacted, so they remain stored if the request fails.
				pinRepository.storePin(pin, localPinSalt, keyDef.getKeyIndex(), cipher);
			}

			// An empty map is sent for the public keys parameter.
			Map<String, PublicKey> publicKeys = Collections.emptyMap(); 
			MitenoMessage msg = this.srpChannel.createEnrollSrp6Request(publicKeys, keyDefs, pinHashes, transId, MessageTarget.forUuid(uuid));

			String payload = this.client.sendMessage(msg);
			MitenoMessage response = this.srpChannel.decodeJsonMessage(payload);
			if (response.getBody() instanceof MapResponse) {
				MapResponse mr = (MapResponse) response.getBody();
				if (!mr.isSuccess()) {
					Log.e("MitenoEnroll","Failed enroll srp6");
					throw new MitenoException(ErrorCode.INVALID_REQ);
				}

				// The PINs are encrypted only after the server reports success, using the map from
				// its reply and the same cipher that was used when storing them.
				pinRepository.encryptPins(mr.getMap(), pins, cipher);

				return new EnrollSrp6Result( mr.getStatus() );

			} else if (response.getBody() instanceof ErrorPayload) {
				ErrorPayload errorPayload = (ErrorPayload) response.getBody();
				Log.d("MitenoEnroll", "Enroll failed with error code " + errorPayload.getCode());
				ErrorCode errorCode = ErrorCode.resolveError(errorPayload.getCode());
				TokenHolder detail = new TokenHolder(errorPayload.getDetail());
				throw new MitenoException(errorCode, detail);
			} else {
				Log.d("MitenoEnroll", "Unknown payload type");
				throw new MitenoException(ErrorCode.INVALID_REQ);
			}
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (Exception e) {
			throw new MitenoException(e);
		}
	}

	/**
	 * Returns true at the first biometric-protected PIN; an empty list gives false.
	 */
	private boolean hasBioPin(List<PIN> pins) {
		for (PIN pin : pins) {
			if (pin.isBiometricProtected()) {
				return true;
			}
		}
		return false;
	}

	public void clearData() {
		// Removes every stored value, including the uuid, SAM keys, preferred key ref and timeout.
		// Methods that need the uuid then have none to use.
		getPrefs().edit().clear().apply();
	}

	public ChangeMsisdnResult sendChangeMsisdn(String msisdn) throws MitenoException, NetworkException {
		try {
			this.client = new ContextBridge(context);
			JSONObject jObj = new JSONObject();
			jObj.put("msisdn", msisdn);
			// Typed requests carry a small JSON body and are addressed by the stored uuid; the
			// reply is ignored in the same way as in resendVerificationCode.
			MitenoMessage msg = this.srpChannel.createTypedRequest("changemsisdn", MessageTarget.forUuid(getUuid()), jObj.toString());

			Log.d("MitenoEnroll","Req:"+msg);
			this.client.sendMessage(msg);

			return new ChangeMsisdnResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		}
	}

	public ConfirmMsisdnResult sendConfirmMsisdn(String otp) throws MitenoException, NetworkException {
		try {
			this.client = new ContextBridge(context);
			JSONObject jObj = new JSONObject();
			jObj.put("otp", otp);
			MitenoMessage msg = this.srpChannel.createTypedRequest("confirmmsisdn", MessageTarget.forUuid(getUuid()), jObj.toString());

			Log.d("MitenoEnroll","Req:"+msg);
			this.client.sendMessage(msg);
			return new ConfirmMsisdnResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		}
	}

	public SendFirebaseTokenResult sendFirebaseToken(String firebaseToken) throws MitenoException, NetworkException {
		try {
			this.client = new ContextBridge(context);
			JSONObject jObj = new JSONObject();
			jObj.put("FirebaseToken", firebaseToken);
			// Uses the same "changepreferences" request type as sendChangePref, but with a
			// different field in the body.
			MitenoMessage msg = this.srpChannel.createTypedRequest("changepreferences", MessageTarget.forUuid(getUuid()), jObj.toString());

			Log.d("MitenoEnroll","Req:"+msg);
			this.client.sendMessage(msg);
			return new SendFirebaseTokenResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		}
	}

	public ChangePrefResult sendChangePref(String pref) throws MitenoException, NetworkException {
		try {
			this.client = new ContextBridge(context);
			JSONObject jObj = new JSONObject();
			jObj.put("PreferredSigningMethod", pref);
			MitenoMessage msg = this.srpChannel.createTypedRequest("changepreferences", MessageTarget.forUuid(getUuid()), jObj.toString());

			Log.d("MitenoEnroll","Req:"+msg);
			this.client.sendMessage(msg);

			return new ChangePrefResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		}
	}

	public ResetResult sendReset(String reason) throws MitenoException, NetworkException {
		try {
			this.client = new ContextBridge(context);
			JSONObject jObj = new JSONObject();
			jObj.put("reason", reason);
			MitenoMessage msg = this.srpChannel.createTypedRequest("reset", MessageTarget.forUuid(getUuid()), jObj.toString());

			Log.d("MitenoEnroll","Req:"+msg);
			this.client.sendMessage(msg);

			return new ResetResult ("success");
		} catch (InterruptedException | TimeoutException e) {
			throw new NetworkException(e);
		} catch (JSONException | GeneralSecurityException | IOException e) {
			throw new MitenoException(e);
		}
	}




	/**
	 * Resolves the preferred key ref saved by storePreferredSamKey to the public key saved under
	 * "publickey" followed by that ref.
	 */
	public String getPreferredSamKey() {
		SharedPreferences prefs = getPrefs();
		String keyref = getPreferredSamKeyref();            
		if (keyref == null) {
			Log.d("MitenoEnroll", "No preferred SAM key");
			return null;
		}
		return prefs.getString( "publickey" + keyref , null);                  
	}


	public String getPreferredSamKeyref() {
		return getPrefs().getString("prefsamkey", null);                  
	}

	public Map<String, String> getSamKeys() {
		SharedPreferences prefs = getPrefs();
		Map<String,String> keyrefsAndKeys = new HashMap<>();            
		// With no saved key refs this returns an empty map. A ref whose public key entry is
		// missing maps to null.
		Set<String> keyrefs = prefs.getStringSet("samkeys", new HashSet<String>());
		for (String keyref : keyrefs) {
			keyrefsAndKeys.put(keyref, prefs.getString( "publickey" + keyref , null));                        
		}
		return keyrefsAndKeys;                  
	}


	/**
	 * The saved timeout is compared directly with epoch milliseconds. For example, a timeout of
	 * 1000 checked at now = 2000 returns true. With no saved value it defaults to Long.MAX_VALUE,
	 * so the result is false.
	 */
	public boolean isActivationTimedOut() {
		SharedPreferences prefs = getPrefs();
		long now = System.currentTimeMillis();
		long timeout = prefs.getLong("timeout", Long.MAX_VALUE);
		return (timeout < now);
	}

	public AddSamKeyResult storeKeyRefs(Map<String,String> keyRefsAndSamKeys) {
		SharedPreferences prefs = getPrefs();


		// copy, since the set returned by getStringSet must not be modified
		Set<String> keyrefs = new HashSet<>(prefs.getStringSet("samkeys", new HashSet<String>()));                        
		// New key refs are added to the refs already saved. A ref that is already present keeps
		// its place in the set, and its public key is overwritten below.
		keyrefs.addAll(keyRefsAndSamKeys.keySet());

		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("samkeys", keyrefs);
		for (String keyref : keyRefsAndSamKeys.keySet()) {
			String samKey = keyRefsAndSamKeys.get(keyref);
			editor.putString(PrefKeys.build("publickey", keyref), samKey);
		}
		// The set and all public keys go in one editor, so they are applied together.
		editor.apply();
		return new AddSamKeyResult("success");
	}



	public void storePreferredSamKey(String preferredSamKey) {
		// Passing null makes putString remove the key, so getPreferredSamKeyref then returns null.
		getPrefs().edit().putString("prefsamkey", preferredSamKey).apply();
	}

	private SharedPreferences getPrefs() {
		// Every read and write in this class uses this one private preferences file.
		return this.context.getSharedPreferences("alaudacore",Context.MODE_PRIVATE);
	}

	private String getUuid() {
		// Null until enrollData has run, and null again after clearData.
		return getPrefs().getString("uuid", null);
	}



}
