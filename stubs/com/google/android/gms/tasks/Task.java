// Stand-in for Google Play services tasks (not available outside Google's SDK): a task that is
// already complete when it is made, holding its result.
package com.google.android.gms.tasks;

public class Task<TResult> {
  private final TResult result;

  public Task(TResult result) {
    this.result = result;
  }

  public TResult getResult() {
    return result;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    listener.onSuccess(result);
    return this;
  }
}
