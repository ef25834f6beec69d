/*
 * Wraps a MitenoSign.getUserDetails call as an ApiTask. The certificate container it returns is
 * packed into a GetUserDetailsResult for the callback.
 */
package app.miteno.task;

import android.content.Context;

import miteno.message.CertificateContainer;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.GetUserDetailsResult;
import fi.cyravan.alaudacore.api.NetworkException;

/**
 * Fetches the user's certificate container. A null container is turned into an INTERNAL_ERROR
 * MitenoException, so onSuccess never receives an empty result.
 */
public class GetUserDetailsTask extends ApiTask<GetUserDetailsResult> {

  public GetUserDetailsTask(MitenoCallback<GetUserDetailsResult> callback, Context context) {
    super(callback, context);
  }

  @Override
  protected TaskResult<GetUserDetailsResult> performRequest() throws MitenoException, NetworkException {
    CertificateContainer userDetails = new MitenoSign(contextRef.get()).getUserDetails();
    // The thrown MitenoException is caught in ApiTask.doInBackground and sent to
    // onMitenoException, the same path as exceptions from getUserDetails itself.
    if (userDetails == null) throw new MitenoException(ErrorCode.INTERNAL_ERROR);
    GetUserDetailsResult getUserDetailsResult = new GetUserDetailsResult(userDetails, "success");
    return new TaskResult<>(getUserDetailsResult);
  }
}
