/*
 * Wraps one MitenoPoll.pollSignature call as an ApiTask, delivering the MitenoRemoteMessage to the
 * callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoPoll;
import fi.cyravan.alaudacore.api.MitenoRemoteMessage;
import fi.cyravan.alaudacore.api.NetworkException;

public class PollSignatureTask extends ApiTask<MitenoRemoteMessage> {
  public PollSignatureTask(MitenoCallback<MitenoRemoteMessage> callback, Context context) {
    super(callback, context);
  }

  @Override
  protected TaskResult<MitenoRemoteMessage> performRequest() throws MitenoException, NetworkException {
    // The message is passed on as returned, so a null message reaches onSuccess as null.
    MitenoRemoteMessage message = new MitenoPoll(contextRef.get()).pollSignature();
    return new TaskResult<>(message);
  }
}
