/*
 * Wraps one MitenoPinManagement.changePIN call as an ApiTask, so the result or failure reaches the
 * caller's callback on the main thread.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoPinManagement;
import fi.cyravan.alaudacore.api.ChangePINResult;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.ValidatePINResult;

import javax.crypto.Cipher;

/**
 * Changes the PIN through MitenoPinManagement. It needs the ValidatePINResult from an earlier
 * validation of the old PIN, along with the cipher used.
 */
public class ChangePinTask extends ApiTask<ChangePINResult> {
  private final PIN oldPin;
  private final PIN newPin;
  /**
   * The result of an earlier ValidatePinTask, passed to changePIN along with both PINs.
   */
  private final ValidatePINResult validation;
  private final Cipher cipher;

  public ChangePinTask(MitenoCallback<ChangePINResult> callback, Context context,
                       PIN oldPin, PIN newPin, Cipher cipher, ValidatePINResult validation) {
    super(callback, context);
    this.oldPin = oldPin;
    this.newPin = newPin;
    this.validation = validation;
    this.cipher = cipher;
  }

  @Override
  protected TaskResult<ChangePINResult> performRequest() {
    // performRequest declares no checked exceptions, so anything changePIN throws is unchecked.
    // ApiTask reports it through onMitenoException.
    ChangePINResult result = new MitenoPinManagement(contextRef.get()).changePIN(oldPin, newPin, validation, cipher);
    return new TaskResult<>(result);
  }
}
