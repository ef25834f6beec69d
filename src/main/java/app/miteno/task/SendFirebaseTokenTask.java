/*
 * Sends the push token through MitenoEnroll.sendFirebaseToken. Only when the library reports
 * success does it save the token in the private "alaudacore" shared preferences under
 * "firebaseid".
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.SendFirebaseTokenResult;

public class SendFirebaseTokenTask extends ApiTask<SendFirebaseTokenResult> {

  private final String token;

  public SendFirebaseTokenTask(MitenoCallback<SendFirebaseTokenResult> callback, Context context, String token) {
    super(callback, context);
    this.token = token;
  }

  @Override
  protected TaskResult<SendFirebaseTokenResult> performRequest() throws MitenoException, NetworkException {
    SendFirebaseTokenResult result = new MitenoEnroll(contextRef.get()).sendFirebaseToken(token);

    // A failed send leaves any saved token unchanged.
    if(result.isSuccess()) {
      // apply() writes to disk asynchronously. If the Context has been collected, get() is null
      // and this throws after a successful send, reported as a MitenoException.
      contextRef.get().getSharedPreferences("alaudacore", Context.MODE_PRIVATE).edit()
          .putString("firebaseid", token)
      .apply();
    }

    return new TaskResult<>(result);
  }
}
