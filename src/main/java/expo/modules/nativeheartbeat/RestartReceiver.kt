/*
 * Restarts the heartbeat service after boot or after an app update, but only if the heartbeat
 * preference is enabled. It logs the result either way.
 */
package expo.modules.nativeheartbeat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class RestartReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val action = intent.action ?: return
    // All other broadcast actions are ignored.
    if (action != Intent.ACTION_MY_PACKAGE_REPLACED && action != Intent.ACTION_BOOT_COMPLETED) return
    val enabled = HeartbeatPrefs.isEnabled(ctx)
    try {
      if (enabled) {
        val svc = Intent(ctx, HeartbeatService::class.java).setAction(HeartbeatService.ACTION_START)
        // From API 26 (O), a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc) else ctx.startService(svc)
      }
      // Passing ctx lets the log find its directory even though init may not have run in this
      // process.
      NativeLog.log(ctx, "N_HB_RESTART", "action=$action enabled=$enabled")
    } catch (t: Throwable) {
      NativeLog.log(ctx, "N_HB_RESTART_FAIL", "action=$action ${t.javaClass.simpleName}: ${t.message}")
    }
  }
}
