package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ChangeMsisdnResult;
import fi.cyravan.alaudacore.api.NetworkException;

/**
 * Sends a new MSISDN through MitenoEnroll. Library and network errors are passed on to the
 * callback's matching method.
 */
public class ChangeMsisdnTask extends ApiTask<ChangeMsisdnResult> {

  private final String msisdn;

  public ChangeMsisdnTask(String msisdn, MitenoCallback<ChangeMsisdnResult> callback, Context context) {
    super(callback, context);
    this.msisdn = msisdn;
  }

  @Override
  protected TaskResult<ChangeMsisdnResult> performRequest() throws MitenoException, NetworkException {
    ChangeMsisdnResult result = new MitenoEnroll(contextRef.get()).sendChangeMsisdn(msisdn);
    return new TaskResult<>(result);
  }
}
