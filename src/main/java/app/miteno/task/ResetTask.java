package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.ResetResult;

/**
 * Sends the reset token through MitenoEnroll.sendReset. Library and network errors are passed to
 * the callback's matching error methods.
 */
public class ResetTask extends ApiTask<ResetResult> {

  private final String resetToken;

  public ResetTask(MitenoCallback<ResetResult> callback, Context context, String resetToken) {
    super(callback, context);
    this.resetToken = resetToken;
  }

  @Override
  protected TaskResult<ResetResult> performRequest() throws MitenoException, NetworkException {
    ResetResult result = new MitenoEnroll(contextRef.get()).sendReset(resetToken);
    return new TaskResult<>(result);
  }
}
