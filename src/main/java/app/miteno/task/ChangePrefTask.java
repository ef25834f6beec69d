/*
 * Wraps one MitenoEnroll.sendChangePref call as an ApiTask, delivering the ChangePrefResult to the
 * callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.ChangePrefResult;
import fi.cyravan.alaudacore.api.NetworkException;

/**
 * Sends a preference string through MitenoEnroll.sendChangePref. Library and network failures
 * reach the callback's two error methods.
 */
public class ChangePrefTask extends ApiTask<ChangePrefResult> {

  private final String preference;

  public ChangePrefTask(MitenoCallback<ChangePrefResult> callback, Context context, String preference) {
    super(callback, context);
    this.preference = preference;
  }

  @Override
  protected TaskResult<ChangePrefResult> performRequest() throws MitenoException, NetworkException {
    // The preference string is passed on unchecked, so an empty or null value is left for
    // sendChangePref to handle.
    ChangePrefResult result = new MitenoEnroll(contextRef.get()).sendChangePref(preference);
    return new TaskResult<>(result);
  }
}
