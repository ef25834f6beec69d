/*
 * Runs one third-party authentication request. The constructor passes the callback and context to
 * ApiTask and keeps six final strings, and performRequest hands them to MitenoSign.thirdPartyAuthn
 * and wraps the returned SignatureRequest in a TaskResult. The fields are set once, so a task
 * always sends the values it was built with.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.SignatureRequest;

/**
 * Asks for a third-party authentication through MitenoSign.thirdPartyAuthn; the six strings are
 * passed on in the order given.
 */
public class ThirdPartyAuthnTask extends ApiTask<SignatureRequest> {

  private final String apId;
  private final String dtbd;
  private final String apiKey;
  private final String appName;
  private final String version;
  private final String signatureProfile;

  public ThirdPartyAuthnTask(MitenoCallback<SignatureRequest> callback, Context context, String apId, String dtbd,
                             String apiKey, String appName, String version, String signatureProfile) {
    super(callback, context);
    this.apId             = apId;
    this.dtbd             = dtbd;
    this.apiKey           = apiKey;
    this.appName          = appName;
    this.version          = version;
    this.signatureProfile = signatureProfile;
  }

  @Override
  protected TaskResult<SignatureRequest> performRequest() throws MitenoException, NetworkException {
    // A new MitenoSign is built from the held context on each call. The strings go to
    // thirdPartyAuthn in constructor order (appName, version, signatureProfile last), and its
    // exceptions pass to the caller unchanged.
    SignatureRequest result = new MitenoSign(contextRef.get()).thirdPartyAuthn(apId, dtbd, apiKey, appName, version, signatureProfile);
    return new TaskResult<>(result);
  }
}
