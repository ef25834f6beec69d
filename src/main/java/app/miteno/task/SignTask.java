/*
 * Wraps one MitenoSign.sign call as an ApiTask, turning the password string into a char array that
 * is passed to sign with the request and cipher.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.SignatureRequest;
import fi.cyravan.alaudacore.api.SignatureResult;

import javax.crypto.Cipher;

/**
 * Signs one request with MitenoSign.sign, using the password and an optional cipher.
 */
public class SignTask extends ApiTask<SignatureResult> {

  private final SignatureRequest request;
  private final char[]           password;
  private final Cipher           cipher;

  public SignTask(MitenoCallback<SignatureResult> callback, Context context, SignatureRequest request, String password, Cipher cipher) {
    super(callback, context);
    this.request  = request;
    // Converted in the constructor, so a null password throws NullPointerException on the caller's
    // thread, before ApiTask can wrap it.
    this.password = password.toCharArray();
    this.cipher   = cipher;
  }

  @Override
  protected TaskResult<SignatureResult> performRequest() {
    // Failures inside sign are unchecked and reach the callback through onMitenoException.
    SignatureResult result = new MitenoSign(contextRef.get()).sign(password, request, cipher);
    return new TaskResult<>(result);
  }
}
