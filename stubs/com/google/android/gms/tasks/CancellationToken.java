// Stand-in for Google Play services tasks: the token a current-location request may be cancelled by.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
  public abstract boolean isCancellationRequested();
}
