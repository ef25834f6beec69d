/*
 * Wraps one MitenoSign.sendFault call as an ApiTask. Both constructors reduce their input to a
 * transaction id and an error code, and performRequest sends the code's numeric value with that
 * id.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.SendFaultResult;
import fi.cyravan.alaudacore.api.SignatureRequest;

/**
 * Reports an error code for a signature transaction through MitenoSign.sendFault. The transaction
 * id may be null.
 */
public class SendFaultTask extends ApiTask<SendFaultResult> {

  private final String transId;
  private final ErrorCode errorCode;

  public SendFaultTask(MitenoCallback<SendFaultResult> callback, Context context,
                       ErrorCode errorCode, SignatureRequest request) {
    super(callback, context);
    // A null request gives a null transaction id instead of throwing. The fault is then sent
    // without an id.
    this.transId = (request != null) ? request.getTransId() : null;
    this.errorCode = errorCode;
  }

  public SendFaultTask(MitenoCallback<SendFaultResult> callback, Context context,
                       ErrorCode errorCode, String transId) {
    super(callback, context);
    this.transId = transId;
    this.errorCode = errorCode;
  }

  @Override
  protected TaskResult<SendFaultResult> performRequest() throws MitenoException, NetworkException {
    // A null errorCode throws NullPointerException here, in the background, and ApiTask reports it
    // as a MitenoException.
    SendFaultResult result = new MitenoSign(contextRef.get()).sendFault(errorCode.getCode(), transId);
    return new TaskResult<>(result);
  }
}
