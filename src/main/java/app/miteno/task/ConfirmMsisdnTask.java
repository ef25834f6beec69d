package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ConfirmMsisdnResult;
import fi.cyravan.alaudacore.api.NetworkException;

/**
 * Sends a confirmation code for the MSISDN through MitenoEnroll. Library and network errors go to
 * the callback's matching error methods.
 */
public class ConfirmMsisdnTask extends ApiTask<ConfirmMsisdnResult> {

  private final String code;

  public ConfirmMsisdnTask(String code, MitenoCallback<ConfirmMsisdnResult> callback, Context context) {
    super(callback, context);
    this.code = code;
  }

  @Override
  protected TaskResult<ConfirmMsisdnResult> performRequest() throws MitenoException, NetworkException {
    ConfirmMsisdnResult result = new MitenoEnroll(contextRef.get()).sendConfirmMsisdn(code);
    return new TaskResult<>(result);
  }
}
