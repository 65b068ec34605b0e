// Stand-in for Google Play services tasks: waiting on a task, which the stand-in completes at once.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
  private Tasks() {}

  public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit) {
    return task.getResult();
  }
}
