/*
 * On boot the receiver starts `HeartbeatService` with `ACTION_START` when the saved config marks
 * the heartbeat enabled; otherwise it only logs `N_HB_RESTART` with `enabled=false`.
 */
package expo.modules.nativeheartbeat

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RestartReceiverTest : RobolectricBase() {
  @Test
  fun bootStartsTheServiceWhenEnabled() {
    // Saving the config alone is enough for the receiver to see the heartbeat as enabled.
    HeartbeatPrefs.saveConfig(app, "http://127.0.0.1:1", "anon", "user-1", "driver-1", "1.0")
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    val svc = shadowOf(app).nextStartedService
    assertEquals(HeartbeatService.ACTION_START, svc.action)
    assertEquals(HeartbeatService::class.java.name, svc.component!!.className)
  }

  @Test
  fun bootOnlyLogsWhenDisabled() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    assertNull(shadowOf(app).nextStartedService)
    assertTrue(NativeLog.readAndClear(app).contains("\tN_HB_RESTART\taction=${Intent.ACTION_BOOT_COMPLETED} enabled=false"))
  }
}
