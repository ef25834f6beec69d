/*
 * Base class for tasks that run one library call off the main thread and report its outcome to a
 * MitenoCallback. A subclass only implements performRequest. doInBackground wraps the returned
 * value or the thrown exception in a TaskResult. onPostExecute, which AsyncTask runs on the main
 * thread, routes that TaskResult to onSuccess, onMitenoException or onNetworkException.
 */
package app.miteno.task;

import android.content.Context;
import android.os.AsyncTask;

import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.NetworkException;

import java.lang.ref.WeakReference;

public abstract class ApiTask<T> extends AsyncTask<Void, Void, TaskResult<T>> {
  
  private final MitenoCallback<T> callback;
  /**
   * Held weakly so a pending task does not keep the Context alive. get() returns null once the
   * Context has been collected, and subclasses pass that value on as it is.
   */
  protected final WeakReference<Context> contextRef;

  ApiTask(MitenoCallback<T> callback, Context context) {
    this.callback   = callback;
    this.contextRef = new WeakReference<>(context);
  }

  protected abstract TaskResult<T> performRequest() throws MitenoException, NetworkException;

  protected TaskResult<T> doInBackground(Void... voids) {
    TaskResult<T> ret;
    // The two library exception types are kept unchanged so onPostExecute can send each to its own
    // callback method. Any other exception, such as a runtime exception from a subclass, is
    // wrapped in a new MitenoException instead.
    try {
      ret = performRequest();
    } catch (NetworkException | MitenoException ne) {
      ret = new TaskResult<>(ne);
    }
    catch (Exception e) {
      ret = new TaskResult<>(new MitenoException(e));
    }
    return ret;
  }

  @Override
  protected void onPostExecute(TaskResult<T> result) {
    // With no callback, the result is dropped and nothing is reported.
    if (callback == null) return;

    if(result.getError() != null) {
      if (result.getError() instanceof MitenoException) {
        callback.onMitenoException((MitenoException)result.getError());
      } else if (result.getError() instanceof NetworkException) {
        callback.onNetworkException((NetworkException)result.getError());
      } else {
        // Technically unlikely to end up here.
        callback.onMitenoException(new MitenoException(result.getError()));
      }
    } else {
      callback.onSuccess(result.getResult());
    }
  }
}
