// Stand-in for Google Play services tasks: the callback of Task.addOnSuccessListener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
