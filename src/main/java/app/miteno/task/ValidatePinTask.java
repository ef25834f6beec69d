/*
 * Wraps one MitenoPinManagement.validatePIN call as an ApiTask, delivering the ValidatePINResult
 * to the callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoPinManagement;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.ValidatePINResult;

import javax.crypto.Cipher;

/**
 * Checks a PIN through MitenoPinManagement. The ValidatePINResult it returns is what ChangePinTask
 * and GeneratePukTask take as input.
 */
public class ValidatePinTask extends ApiTask<ValidatePINResult> {

  private final PIN pin;
  private final Cipher cipher;

  public ValidatePinTask(MitenoCallback<ValidatePINResult> callback, Context context, PIN pin, Cipher cipher) {
    super(callback, context);
    this.pin = pin;
    this.cipher = cipher;
  }

  @Override
  protected TaskResult<ValidatePINResult> performRequest() {
    // No checked exceptions are declared. Any unchecked failure is reported by ApiTask through
    // onMitenoException.
    ValidatePINResult result = new MitenoPinManagement(contextRef.get()).validatePIN(pin, cipher);
    return new TaskResult<>(result);
  }
}
