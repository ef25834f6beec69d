/*
 * Holds either a result or an error for one ApiTask run. Each constructor sets only one of the
 * two, and the other stays null.
 */
package app.miteno.task;

public class TaskResult<T> {
  private       Exception error;
  private       T         result;

  public TaskResult(Exception error) {
    this.error = error;
  }

  public TaskResult(T result) {
    this.result = result;
  }

  public Exception getError() {
    return error;
  }

  public T getResult() {
    return result;
  }
}
