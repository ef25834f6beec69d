/*
 * Generates a PUK through MitenoPinManagement.generatePUK from the given PINs, their validation
 * results, a length, a cipher and a transact flag. The GeneratePUKResult or any error reaches the
 * callback through ApiTask.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoPinManagement;
import fi.cyravan.alaudacore.api.GeneratePUKResult;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.ValidatePINResult;

import java.util.List;

import javax.crypto.Cipher;

public class GeneratePukTask extends ApiTask<GeneratePUKResult> {

  private final List<PIN> pins;
  private final List<ValidatePINResult> validations;
  /**
   * Passed to generatePUK without a range check.
   */
  private final int length;
  private final Cipher cipher;
  private final boolean transact;

  public GeneratePukTask(MitenoCallback<GeneratePUKResult> callback, Context context,
                         List<PIN> pins, List<ValidatePINResult> validations,
                         int length, Cipher cipher, boolean transact) {
    super(callback, context);
    this.pins = pins;
    this.validations = validations;
    this.length = length;
    this.cipher = cipher;
    this.transact = transact;
  }

  @Override
  protected TaskResult<GeneratePUKResult> performRequest() {
    // No checked exceptions are declared, so any failure here is unchecked and reported by ApiTask
    // as a MitenoException.
    GeneratePUKResult result = new MitenoPinManagement(contextRef.get()).generatePUK(pins, validations, length, cipher, transact);
    return new TaskResult<>(result);
  }
}
