package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.ResendVerificationResult;
import fi.cyravan.alaudacore.api.VerifyActivationCodeResult;

/**
 * Asks MitenoEnroll to resend the verification code. It uses the activation code and the result of
 * the earlier activation code verification. Library and network errors reach the callback.
 */
public class ResendVerificationTask extends ApiTask<ResendVerificationResult> {
  private final VerifyActivationCodeResult verification;
  private final ActivationCode activationCode;

  public ResendVerificationTask(MitenoCallback<ResendVerificationResult> callback, Context context,
                                VerifyActivationCodeResult verification, ActivationCode activationCode) {
    super(callback, context);
    this.verification = verification;
    this.activationCode = activationCode;
  }

  @Override
  protected TaskResult<ResendVerificationResult> performRequest() throws MitenoException, NetworkException {
    ResendVerificationResult result = new MitenoEnroll(contextRef.get()).resendVerificationCode(activationCode, verification);
    return new TaskResult<>(result);
  }
}
