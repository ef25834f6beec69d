/*
 * Wraps one MitenoPinManagement.recoverPIN call as an ApiTask, delivering the RecoverPINResult or
 * any error to the callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoPinManagement;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.RecoverPINResult;
import fi.cyravan.alaudacore.api.ValidatePUKResult;

import java.util.List;

import javax.crypto.Cipher;

/**
 * Sets new PINs through MitenoPinManagement.recoverPIN. It needs the ValidatePUKResult from an
 * earlier PUK validation and the cipher.
 */
public class RecoverPinTask extends ApiTask<RecoverPINResult> {
  private final List<PIN> pins;
  /**
   * The result of an earlier ValidatePukTask, which recoverPIN takes together with the new PINs.
   */
  private final ValidatePUKResult pukResult;
  private final Cipher cipher;

  public RecoverPinTask(MitenoCallback<RecoverPINResult> callback, Context context,
                        List<PIN> pins, ValidatePUKResult pukResult, Cipher cipher) {
    super(callback, context);
    this.pins = pins;
    this.pukResult = pukResult;
    this.cipher = cipher;
  }

  @Override
  protected TaskResult<RecoverPINResult> performRequest() {
    // No checked exceptions are declared, so failures here are unchecked. ApiTask routes them to
    // onMitenoException.
    RecoverPINResult result = new MitenoPinManagement(contextRef.get()).recoverPIN(pins, pukResult, cipher);
    return new TaskResult<>(result);
  }
}
