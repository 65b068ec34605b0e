/*
 * Holds a flag that says whether picture-in-picture is allowed, and turns off the activity's PiP
 * auto-enter whenever the flag is cleared. exitAndClear also clears the overlay and moves the task
 * back if the activity is in PiP.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.jvm.JvmStatic

// Gate for system PiP auto-enter. Disarming also turns off auto-enter on the activity.
object PipGate {
  @Volatile var allowed: Boolean = false
  private val main = Handler(Looper.getMainLooper())

  @JvmStatic fun disableAutoEnter(activity: Activity?) {
    // Auto-enter parameters exist only from API 31 (S). Below that, or with no activity, the call
    // does nothing.
    if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    try {
      activity.setPictureInPictureParams(
        PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
      )
    } catch (_: Throwable) {}
  }

  @JvmStatic fun setAllowed(activity: Activity?, value: Boolean) {
    allowed = value
    if (!value) disableAutoEnter(activity)
  }

  @JvmStatic fun exitAndClear(activity: Activity?) {
    val run = Runnable {
      allowed = false
      disableAutoEnter(activity)
      PipOverlay.clear(activity)
      if (activity != null && activity.isInPictureInPictureMode) {
        try {
          activity.moveTaskToBack(true)
        } catch (_: Throwable) {}
      }
    }
    // The work runs inline on the main thread and is posted there from any other thread.
    if (Looper.myLooper() == Looper.getMainLooper()) run.run() else main.post(run)
  }
}
