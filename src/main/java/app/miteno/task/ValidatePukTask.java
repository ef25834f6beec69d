/*
 * Wraps one MitenoPinManagement.validatePUK call as an ApiTask, delivering the ValidatePUKResult
 * to the callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoPinManagement;
import fi.cyravan.alaudacore.api.ValidatePUKResult;

import javax.crypto.Cipher;

public class ValidatePukTask extends ApiTask<ValidatePUKResult> {
  private final char[] puk;
  private final Cipher cipher;

  public ValidatePukTask(MitenoCallback<ValidatePUKResult> callback, Context context, String puk, Cipher cipher) {
    super(callback, context);
    // A null PUK throws NullPointerException here on the caller's thread, not inside the task.
    this.puk = puk.toCharArray();
    this.cipher = cipher;
  }

  @Override
  protected TaskResult<ValidatePUKResult> performRequest() {
    ValidatePUKResult result = new MitenoPinManagement(contextRef.get()).validatePUK(puk, cipher);
    return new TaskResult<>(result);
  }
}
