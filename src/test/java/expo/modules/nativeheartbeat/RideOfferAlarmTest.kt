/*
 * Runs the ride-offer alarm end to end against the in-memory backend. A REQUESTED ride with a
 * PENDING dispatch attempt for driver-1 is picked up by the service's poller. The poller rings
 * with a full-screen notification and `RideSound`, and opens the ride's deep link. It rings once
 * per ride#attempt key and stops when the ride leaves REQUESTED or `RideAlarm.TIMEOUT_MS` has
 * passed. It does not ring with the app in front. The helpers wait on `ALARM_START` lines in the
 * native log and on `ringingRideId`.
 */
package expo.modules.nativeheartbeat

import android.app.NotificationManager
import android.media.MediaPlayer
import com.tortevel.driver.R
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource

class RideOfferAlarmTest : RobolectricBase() {
  private val js by lazy { js() }
  private val nm by lazy { app.getSystemService(NotificationManager::class.java)!! }

  private fun offer(attempt: String) {
    // The ride row is inserted once; each call adds a new attempt for it that expires 60 s from
    // now.
    if (backend.rows("rides").isEmpty()) {
      backend.insert("rides", JSONObject("""{"id":"ride-1","driver_id":"driver-1","status":"REQUESTED","dispatch_round":1}"""))
    }
    backend.insert(
      "ride_dispatch_attempts",
      JSONObject().put("id", attempt).put("ride_id", "ride-1").put("driver_id", "driver-1").put("status", "PENDING")
        .put("offer_expires_at", Instant.now().plusSeconds(60).toString()),
    )
  }

  /** Waits until the alarm has rung [times] times in all (ALARM_START is its last step). */
  private fun ringing(times: Int = 1) =
    Device.waitFor { nativeLog().lines().count { "\tALARM_START\tride=ride-1 " in it } == times } && js.call("ringingRideId") == "ride-1"

  /** Waits until nothing rings: no ride, no alarm notification, no sound. */
  private fun silent() = Device.waitFor { js.call("ringingRideId") == null && alarmNotifications().isEmpty() && sound() == null }

  /**
   * Only the alarm's own notification id counts, not the service's foreground one.
   */
  private fun alarmNotifications() = nm.activeNotifications.filter { it.id == RideAlarm.NOTIF_ID }

  /**
   * `RideSound`'s private player, which is null whenever no sound is held.
   */
  private fun sound() = field(RideSound, "player") as MediaPlayer?

  @Test
  fun aLiveOfferRingsOnceAndANewAttemptRingsAgain() {
    offer("attempt-1")
    goOnline(js)
    assertTrue(ringing())
    assertNotNull(alarmNotifications().single().notification.fullScreenIntent)
    assertTrue(sound()!!.isPlaying)
    // Besides the notification, the ride's deep link is also started directly.
    assertEquals("tortevel://chamada/ride-1", shadowOf(app).nextStartedActivity.dataString)

    js.call("stopRideAlarm")
    // Waiting longer than one `POLL_MS` lets the poller see the same attempt again. It must not
    // ring a second time, so `ALARM_START` is still logged once.
    Thread.sleep(HeartbeatService.POLL_MS + 1000)
    assertNull(js.call("ringingRideId"))
    assertEquals(1, nativeLog().lines().count { "\tALARM_START\t" in it })

    offer("attempt-2")
    // A new attempt id makes a new rang key, so the same ride rings again. It is logged as
    // `CALL_REOFFER_OPEN` with the ride's `dispatch_round`.
    assertTrue(ringing(times = 2))
    assertTrue(nativeLog().contains("\tCALL_REOFFER_OPEN\tride=ride-1 round=1 attempt=attempt-2"))
  }

  @Test
  fun theAlarmStopsWhenTheRideLeavesRequested() {
    offer("attempt-1")
    goOnline(js)
    assertTrue(ringing())
    // `rows()` copies the list but not the rows, so this edits the row the backend serves.
    backend.rows("rides")[0].put("status", "ACCEPTED")
    assertTrue(silent())
  }

  @Test
  fun theAlarmStopsAfter60sOfRinging() {
    offer("attempt-1")
    goOnline(js)
    assertTrue(ringing())
    // Moving the start back by the full timeout makes the ring look 60 s old at the next check.
    RideAlarm.ringingSince -= RideAlarm.TIMEOUT_MS
    assertTrue(silent())
    assertTrue(nativeLog().contains("\tALARM_STOP\tride=ride-1 why=timeout"))
  }

  @Test
  fun withTheAppInFrontAndTheScreenOnItDoesNotRing() {
    js.activityEntersForeground()
    offer("attempt-1")
    goOnline(js)
    // The attempt is still marked as rung, which shows it was handled rather than missed. The 300
    // ms sleep then leaves time for any late ring.
    assertTrue(Device.waitFor { RideAlarm.alreadyRang(app, "ride-1#attempt-1") })
    Thread.sleep(300)
    assertNull(js.call("ringingRideId"))
    assertTrue(alarmNotifications().isEmpty())
  }

  @Test
  fun theDriversRideSoundIsKeptAndIsTheOneThatRings() {
    // This driver-1 row exists before `goOnline`, which therefore does not add its own. Its
    // `ride_sound` must be saved to preferences and select the raw `sos` resource.
    backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","status":"ONLINE","ride_sound":"sos"}"""))
    offer("attempt-1")
    goOnline(js)
    assertTrue(ringing())
    assertEquals("sos", HeartbeatPrefs.prefs(app).getString("ride_sound", null))
    assertEquals(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sos}"), shadowOf(sound()!!).dataSource)
  }
}
