package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.VerifyActivationCodeResult;

/**
 * Verifies an activation code through MitenoEnroll. ResendVerificationTask uses the returned
 * result to resend the code. Library and network errors reach the callback.
 */
public class VerifyActivationCodeTask extends ApiTask<VerifyActivationCodeResult> {

  private final ActivationCode activationCode;

  public VerifyActivationCodeTask(MitenoCallback<VerifyActivationCodeResult> callback, Context context, ActivationCode activationCode) {
    super(callback, context);
    this.activationCode = activationCode;
  }

  @Override
  protected TaskResult<VerifyActivationCodeResult> performRequest() throws MitenoException, NetworkException {
    VerifyActivationCodeResult result = new MitenoEnroll(contextRef.get()).verifyActivationCode(activationCode);
    return new TaskResult<>(result);
  }
}
