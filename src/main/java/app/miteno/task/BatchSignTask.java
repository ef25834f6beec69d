/*
 * Wraps one MitenoSign.batchSign call as an ApiTask, holding the request, password and cipher
 * until the task runs in the background.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.BatchSignatureResult;
import fi.cyravan.alaudacore.api.SignatureRequest;

import javax.crypto.Cipher;

/**
 * Runs a batch signature through MitenoSign.batchSign. The password is turned into a char array
 * only when the task runs.
 */
public class BatchSignTask extends ApiTask<BatchSignatureResult> {

  private final SignatureRequest request;
  private final String           password;
  private final Cipher           cipher;

  public BatchSignTask(MitenoCallback<BatchSignatureResult> callback, Context context, SignatureRequest request, String password, Cipher cipher) {
    super(callback, context);
    this.request  = request;
    this.password = password;
    this.cipher   = cipher;
  }

  @Override
  protected TaskResult<BatchSignatureResult> performRequest() {
    // A null password throws NullPointerException here rather than in the constructor, so the
    // error reaches the callback as a wrapped MitenoException.
    BatchSignatureResult result = new MitenoSign(contextRef.get()).batchSign(password.toCharArray(), request, cipher);
    return new TaskResult<>(result);
  }
}
