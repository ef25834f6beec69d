/*
 * Enrolls user data through MitenoEnroll.enrollData, using the user id, secret, activation code
 * and a renew flag. The result or error reaches the callback through ApiTask. Two constructors
 * differ only in whether the caller chooses renew.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.EnrollDataResult;
import fi.cyravan.alaudacore.api.NetworkException;

public class EnrollDataTask extends ApiTask<EnrollDataResult> {
  private final String userId;
  private final String secret;
  private final ActivationCode activationCode;
  private final boolean renew;

  public EnrollDataTask(MitenoCallback<EnrollDataResult> callback, Context context,
                        String userId, String secret, ActivationCode activationCode) {
    super(callback, context);
    this.userId = userId;
    this.secret = secret;
    this.activationCode = activationCode;
    // The five-argument form always leaves renew false.
    this.renew = false;
  }

  public EnrollDataTask(MitenoCallback<EnrollDataResult> callback, Context context,
                        String userId, String secret, ActivationCode activationCode,
                        boolean renew) {
    super(callback, context);
    this.userId = userId;
    this.secret = secret;
    this.activationCode = activationCode;
    // Lets the caller set renew. Passing false gives the same call as the five-argument
    // constructor.
    this.renew = renew;
  }

  @Override
  protected TaskResult<EnrollDataResult> performRequest() throws MitenoException, NetworkException {
    // All four fields go to enrollData in this order. Library and network exceptions reach their
    // matching callback methods.
    EnrollDataResult result = new MitenoEnroll(contextRef.get()).enrollData(userId, secret, activationCode, renew);
    return new TaskResult<>(result);
  }
}
