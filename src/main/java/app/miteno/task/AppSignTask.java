/*
 * Runs one signature request that needs no user interaction. The constructor passes the callback
 * and context to ApiTask and keeps six final strings, and performRequest hands them to
 * MitenoSign.appSign and wraps the returned SignatureRequest in a TaskResult. The fields are set
 * once, so a task always sends the values it was built with.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.SignatureRequest;

/**
 * Asks for a signature without user interaction through MitenoSign.appSign; the six strings are
 * passed on in the order given.
 */
public class AppSignTask extends ApiTask<SignatureRequest> {

  private final String apId;
  private final String dtbd;
  private final String apiKey;
  private final String serviceToken;
  private final String purpose;
  private final String keyId;

  public AppSignTask(MitenoCallback<SignatureRequest> callback, Context context, String apId, String dtbd,
                     String apiKey, String serviceToken, String purpose, String keyId) {
    super(callback, context);
    this.apId         = apId;
    this.dtbd         = dtbd;
    this.apiKey       = apiKey;
    this.serviceToken = serviceToken;
    this.purpose      = purpose;
    this.keyId        = keyId;
  }

  @Override
  protected TaskResult<SignatureRequest> performRequest() throws MitenoException, NetworkException {
    // A new MitenoSign is built from the held context on each call. The strings go to appSign in
    // constructor order, and any MitenoException or NetworkException it throws passes to the
    // caller unchanged.
    SignatureRequest result = new MitenoSign(contextRef.get()).appSign(apId, dtbd, apiKey, serviceToken, purpose, keyId);
    return new TaskResult<>(result);
  }
}
