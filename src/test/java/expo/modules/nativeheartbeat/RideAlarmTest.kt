/*
 * Tests `RideAlarm`'s helpers in three areas. The first is the full-screen-intent permission and
 * its settings screen. The second is `claimLaunch`, which refuses only the same ride claimed again
 * within 60 s. The third is the rang-key list kept in the `rang_rides` preference as a
 * comma-separated list capped at 31 entries.
 */
package expo.modules.nativeheartbeat

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RideAlarmTest : RobolectricBase() {
  @Test
  fun fullScreenIntentPermissionIsReportedAndItsSettingsOpen() {
    // From API 34 the platform answers; this host has not granted it.
    val js = js()
    // `openFullScreenIntentSettings` returns true and starts the system screen for this package.
    assertEquals(false, js.call("canUseFullScreenIntent"))
    assertEquals(true, js.call("openFullScreenIntentSettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
    assertEquals("package:${app.packageName}", started.dataString)
  }

  @Test
  fun claimLaunchSkipsOnlyTheSameRideWithin60s() {
    // Step by step: "a" passes, then a repeat is refused. After moving `lastLaunchAt` back 61 s,
    // "a" passes again. "b" passes, and then "a" passes again, because only a repeat of the last
    // claimed ride within the window is refused.
    assertTrue(RideAlarm.claimLaunch(app, "a", "test"))
    assertFalse(RideAlarm.claimLaunch(app, "a", "test"))
    RideAlarm.lastLaunchAt -= 61_000L
    assertTrue(RideAlarm.claimLaunch(app, "a", "test"))
    assertTrue(RideAlarm.claimLaunch(app, "b", "test"))
    assertTrue(RideAlarm.claimLaunch(app, "a", "test"))
  }

  @Test
  fun rangKeysMatchWholeEntriesAndRoundsByPrefix() {
    // Keys look like ride#attempt. `alreadyRang` needs the whole key, while `rangAnyRound` matches
    // on the ride part. The ride part must be complete: "12" does not match "123#x1".
    RideAlarm.markRang(app, "123#x1")
    assertTrue(RideAlarm.alreadyRang(app, "123#x1"))
    assertFalse(RideAlarm.alreadyRang(app, "123"))
    assertTrue(RideAlarm.rangAnyRound(app, "123"))
    assertFalse(RideAlarm.rangAnyRound(app, "12"))
  }

  @Test
  fun markRangKeeps31EntriesAndMovesARepeatToTheEnd() {
    // Tracing the list: r0..r39 leaves the newest 31, r9..r39. Marking r20 again removes it from
    // the middle and appends it, so the size stays 31, r9 stays first, r20 is last and appears
    // once, and r8 has been dropped.
    repeat(40) { RideAlarm.markRang(app, "r$it") }
    RideAlarm.markRang(app, "r20")
    val keys = HeartbeatPrefs.prefs(app).getString("rang_rides", "")!!.split(',')
    assertEquals(31, keys.size)
    assertEquals("r9", keys.first())
    assertEquals("r20", keys.last())
    assertEquals(1, keys.count { it == "r20" })
    assertFalse(RideAlarm.alreadyRang(app, "r8"))
  }
}
