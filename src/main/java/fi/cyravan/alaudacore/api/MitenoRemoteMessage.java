/*
 * Turns one incoming backend request, taken either from a polled JSON string or from push
 * notification key/value data, into at most one of a signature request or a message request. The
 * static factories choose the constructor. Each constructor uses the type field and the class of
 * the decoded body to decide which field to fill, and leaves both null otherwise. isSignature and
 * isMessage read that null state. A poll response can only yield a signature request; push data
 * can also yield a plain message. Each parse builds its own MessageCodec.
 */
package fi.cyravan.alaudacore.api;

import android.util.Log;

import app.pin.crypto.JsonRequestCodec;
import app.pin.crypto.JsonSource;
import app.pin.crypto.MessageCodec;
import app.pin.crypto.PinStoreFactory;
import app.pin.crypto.ResponseCodec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import miteno.message.MitenoMessage;
import miteno.message.ExpiringList;
import miteno.message.MessageBody;
import miteno.message.MessageRecord;

import org.json.JSONException;

/**
 * This class handles the signature request from the polling backend.
 *
 */

public class MitenoRemoteMessage {

	/**
	 * Filled only for "signature" or "multisignature" requests; each constructor path leaves at
	 * least one of these two fields null.
	 */
	private final SignatureRequest signatureRequest;
	private final MessageRequest   messageRequest;



	/**
	 * Parses a poll response. Null or empty input, or any unrecognised type/body pair, gives an
	 * object whose requests are both null. Decode failures are wrapped in MitenoException.
	 */
	private MitenoRemoteMessage(String pollResponse) throws MitenoException {
		final MessageCodec messageCodec = new MessageCodec(
				new JsonRequestCodec(PinStoreFactory.create()), 
				new ResponseCodec(PinStoreFactory.create()), null);

		if (pollResponse != null && !pollResponse.isEmpty()) {
			try {
				MitenoMessage message = messageCodec.decodeJsonMessage(pollResponse);

				Log.d("MitenoRemoteMessage", "RemoteMessage type:" + message.getType());
				// This runs before the type check, so a decoded message with a null body ends up
				// as a MitenoException through the catch below.
				Log.d("MitenoRemoteMessage", "RemoteMessage class:" + message.getBody().getClass().getSimpleName());

				// Both the type string and the body class must match. For example, type
				// "signature" with an ExpiringList body reaches the last branch and gives an
				// object with both requests null.
				if (message.getType().equals("signature") && message.getBody() instanceof MessageRecord) {
					this.messageRequest = null;
					this.signatureRequest = new SignatureRequest( (MessageRecord) message.getBody(), message.getTransId());
				} else if (message.getType().equals("multisignature") && message.getBody() instanceof ExpiringList) {
					Log.d("MitenoRemoteMessage", "Handling multisignature");
					this.signatureRequest = new SignatureRequest( (ExpiringList) message.getBody(), message.getTransId());
					this.messageRequest   = null;
				} else {
					this.signatureRequest = null;
					this.messageRequest   = null;
				}

			} catch (Exception e) {
				throw new MitenoException(e);
			}
		} else {
			this.signatureRequest = null;
			this.messageRequest   = null;
		}
	}


    /**
     * Create an MitenoRemoteMessage object from a map of keys and values
     * which have been sent via a push notification.
     * @param pushNotificationData The map containing the name and value-pairs of the request
     * @throws MitenoException the request could not be parsed
     */
	private MitenoRemoteMessage(Map<String, String> pushNotificationData) throws MitenoException {
		Log.d("MitenoRemoteMessage", "Parsing message "+pushNotificationData);
		String reqType = pushNotificationData.get("type");
		// Both signature types share one parser, which picks the SignatureRequest form by body
		// class, not by this type string.
		if ("signature".equals(reqType) || "multisignature".equals(reqType)){
			this.messageRequest   = null;
			this.signatureRequest = parseSignatureRequest(pushNotificationData);
		}
		else if ("message".equals(reqType)){
			this.messageRequest   = parseMessageRequest(pushNotificationData);
			this.signatureRequest = null;
		}
		else {
			// A missing or unknown "type" gives an empty object rather than an exception, so
			// callers must check isSignature and isMessage.
			this.signatureRequest = null;
			this.messageRequest   = null;
		}
	}


	private MessageRequest parseMessageRequest(Map<String, String> pushNotificationData) throws MitenoException {
		try {
			// Push data is decoded with JsonSource stores, while poll responses use stores from
			// PinStoreFactory.
			JsonRequestCodec requestCodec  = new JsonRequestCodec(new JsonSource());
			ResponseCodec    responseCodec = new ResponseCodec(new JsonSource());
			MessageCodec messageCodec = new MessageCodec(
					requestCodec, responseCodec, null);

			MitenoMessage message = messageCodec.decodeMessage(pushNotificationData);

			Object body = message.getBody();
			if (body instanceof MessageBody){
				MessageBody mb = (MessageBody) body;
				return new MessageRequest(mb.getMessage());
			} else {
				throw new MitenoException(ErrorCode.INVALID_REQ);
			}

		} catch (GeneralSecurityException| IOException | JSONException e) {
			// Security, I/O and JSON failures all become INTERNAL_ERROR without the original
			// exception attached. parseSignatureRequest instead wraps the cause.
			throw new MitenoException(ErrorCode.INTERNAL_ERROR);

		} catch (IllegalArgumentException e){
			// An IllegalArgumentException raised while decoding is reported as an invalid request.
			throw new MitenoException(ErrorCode.INVALID_REQ);
		}
	}


	private SignatureRequest parseSignatureRequest(Map<String, String> pushNotificationData) throws MitenoException {
		try {
			JsonRequestCodec requestCodec  = new JsonRequestCodec(new JsonSource());
			ResponseCodec    responseCodec = new ResponseCodec(new JsonSource());

			MessageCodec messageCodec = new MessageCodec(
				requestCodec, responseCodec, null);

			MitenoMessage message = messageCodec.decodeMessage(pushNotificationData);

			if (message.getBody() instanceof MessageRecord) {
				MessageRecord body = (MessageRecord) message.getBody();
				return new SignatureRequest(body, message.getTransId());

			} else if (message.getBody() instanceof ExpiringList){
				ExpiringList body = (ExpiringList) message.getBody();
				return new SignatureRequest(body, message.getTransId());

			} else {
				// A body that is neither a MessageRecord nor an ExpiringList is an error here,
				// while the same case in a poll response gives an empty object.
				throw new MitenoException(ErrorCode.INTERNAL_ERROR);
			}

		} catch (JSONException| IOException | GeneralSecurityException e) {
			throw new MitenoException(e);
		} catch (IllegalArgumentException e){
			throw new MitenoException(ErrorCode.INVALID_REQ);
		}
	}


	/**
	 * Kept protected so that polling code in this package builds the object from the raw poll
	 * string.
	 */
	protected static MitenoRemoteMessage fromPollResponse(String pollResponse) throws MitenoException {
		return new MitenoRemoteMessage(pollResponse);
	}


	public static MitenoRemoteMessage fromRemoteMessageData(Map<String, String> pushNotificationData) throws MitenoException {
		return new MitenoRemoteMessage(pushNotificationData);
	}


	public MessageRequest getMessageRequest() {
		return messageRequest;
	}


	public SignatureRequest getSignatureRequest() {
		return signatureRequest;
	}


	/**
	 * isMessage and isSignature are never both true, because each constructor path nulls at least
	 * one request.
	 */
	public boolean isMessage() {
		return messageRequest != null;
	}


	public boolean isSignature() {
		return signatureRequest != null;
	}

}
