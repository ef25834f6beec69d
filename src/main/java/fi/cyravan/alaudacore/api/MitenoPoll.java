package fi.cyravan.alaudacore.api;

import android.content.Context;
import android.util.Log;

import app.pin.crypto.JsonRequestCodec;
import app.pin.crypto.MessageCodec;
import app.pin.crypto.PinStoreFactory;
import app.pin.crypto.ResponseCodec;

import transport.ContextBridge;
import transport.CoreRegistry;

import java.util.concurrent.TimeoutException;

import miteno.message.MitenoMessage;
import miteno.message.MessageTarget;

/**
 * This class polls the backend for data to sign when a signature request is received.
 *
 * Usage:
 *   MitenoPoll mitenoPoll = new MitenoPoll(context);
 *   MitenoRemoteMessage msg = mitenoPoll.pollSignature( );
 */
public class MitenoPoll {

	private final Context context;
	private       ContextBridge      transport;
	private final MessageCodec apiClient;


	/**
     * Create an MitenoPoll object.
     * @param context Android app context 
     */
	public MitenoPoll(Context context){
		this.context        = context;
		// The bridge comes from the shared registry, unlike the one built per instance in
		// MitenoPinManagement.
		this.transport          = CoreRegistry.getBridge(context);
		this.apiClient          = new MessageCodec(
				new JsonRequestCodec(PinStoreFactory.create()), 
				new ResponseCodec(PinStoreFactory.create()), context);
	}


	private String getUuid(){
		return context.getSharedPreferences("alaudacore",Context.MODE_PRIVATE).getString("uuid",null);
	}


        /**
         * Asks the backend for signature requests.
         *
         * @return A new {@link MitenoRemoteMessage} SignatureRequest containing the data to be signed.
         * @throws MitenoException The poll request or its response could not be processed
         * @throws NetworkException An error occurred during communication with the Miteno backend
         */

	public MitenoRemoteMessage pollSignature() throws MitenoException, NetworkException {
		try {
			
			MitenoMessage message        = this.apiClient.createGetDataRequest(MessageTarget.forUuid(getUuid()));
			String        pollResponse   = this.transport.sendPollMessage(message);
			// An empty or null response is normal and means nothing is pending. It still goes to
			// fromPollResponse, which yields a message that is neither a signature nor a message
			// request.
			if (pollResponse != null && !pollResponse.isEmpty()) {
				Log.d("MitenoPoll", "Got poll response " + pollResponse);
			} else {
				Log.d("MitenoPoll", "Got empty poll response. No requests waiting on the backend.");
			}
			return MitenoRemoteMessage.fromPollResponse(pollResponse);

		} catch (InterruptedException | TimeoutException e){
			throw new NetworkException(e);

		} catch (Exception e){
			throw new MitenoException(e);

		}
	}

}
