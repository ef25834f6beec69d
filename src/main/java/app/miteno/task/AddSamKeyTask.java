package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.AddSamKeyResult;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;

import java.util.Map;

/**
 * Passes the key reference map to MitenoEnroll.storeKeyRefs. Nothing is declared as thrown, so
 * failures reach the callback only as runtime exceptions wrapped by ApiTask.
 */
public class AddSamKeyTask extends ApiTask<AddSamKeyResult> {

  private final Map<String, String> keyRefs;

  public AddSamKeyTask(MitenoCallback<AddSamKeyResult> callback, Context context, Map<String, String> keyRefs) {
    super(callback, context);
    this.keyRefs = keyRefs;
  }

  @Override
  protected TaskResult<AddSamKeyResult> performRequest() {
    AddSamKeyResult result = new MitenoEnroll(contextRef.get()).storeKeyRefs(keyRefs);
    return new TaskResult<>(result);
  }
}
