/*
 * Robolectric tests of the heartbeat service's location tick, run against the in-process backend
 * with helpers from RobolectricBase. Each test seeds backend rows, goes online through goOnline,
 * polls with Device.waitFor, and then checks the driver row, the driver_location_health rows and
 * the gap_queue pref. They cover a good send, a send started by the tick alarm, a send queued
 * without a validated network, a token refresh, a replaced session, a driver row that does not
 * match, and a missing GPS fix.
 */
package expo.modules.nativeheartbeat

import android.app.AlarmManager
import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HeartbeatTickTest : RobolectricBase() {
  /**
   * Reads the gap queue kept in the prefs; if the key is absent it defaults to "[]", so the length
   * is 0.
   */
  private fun queue() = JSONArray(HeartbeatPrefs.prefs(app).getString("gap_queue", "[]"))

  private fun health(type: String) = backend.rows("driver_location_health").filter { it.optString("event_type") == type }

  /**
   * The wait on active_ride_id shows that the tick found the STARTED ride assigned to driver-1.
   */
  @Test
  fun aTickStoresTheFixWritesASuccessRowAndKeepsTheActiveRide() {
    backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","status":"IN_RIDE"}"""))
    backend.insert("rides", JSONObject("""{"id":"ride-7","driver_id":"driver-1","status":"STARTED"}"""))
    goOnline(js())
    assertTrue(Device.waitFor { HeartbeatPrefs.prefs(app).getString("active_ride_id", null) == "ride-7" })
    val row = backend.rows("drivers")[0]
    // The row started without coordinates, so these values were written by the tick; the tolerance
    // is 1e-9.
    assertEquals(-23.5505, row.getDouble("current_latitude"), 1e-9)
    assertEquals(-46.6333, row.getDouble("current_longitude"), 1e-9)
    assertEquals("driver-1", health("BROADCAST_SUCCESS").single().getString("driver_id"))
  }

  @Test
  fun theTickAlarmSendsTheNewestFix() {
    val service = goOnline(js())
    // Also waits for the service's ticking flag to be false, so the second start below begins with
    // no tick in progress.
    assertTrue(Device.waitFor { backend.rows("drivers")[0].has("location_updated_at") && !(field(service, "ticking") as AtomicBoolean).get() })
    Device.at(app, -23.5600, -46.6400)
    // The next scheduled alarm's PendingIntent must carry ACTION_TICK; that intent is then
    // delivered to the single service as start id 2.
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
    val tick = shadowOf(alarm.operation).savedIntent
    assertEquals(HeartbeatService.ACTION_TICK, tick.action)
    services.single().withIntent(tick).startCommand(0, 2)
    // The literals -23.5600 and -23.56 are the same double, so an exact comparison works.
    assertTrue(Device.waitFor { backend.rows("drivers")[0].getDouble("current_latitude") == -23.56 })
  }

  @Test
  fun withoutAValidatedNetworkTheFixIsQueuedAndGoesUpAsOneGapRowAfterTheNextGoodSend() {
    goOnline(js(), validated = false)
    assertTrue(Device.waitFor { queue().length() == 1 })
    assertEquals("NO_NETWORK", queue().getJSONObject(0).getString("reason"))
    // Nothing reached the driver row while the network was unvalidated.
    assertFalse(backend.rows("drivers")[0].has("location_updated_at"))

    Device.online(app)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
    // Each poll invokes every registered network callback again with the validated capabilities,
    // until the queue drains.
    assertTrue(Device.waitFor { shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }; queue().length() == 0 })
    val gap = health("BROADCAST_ERROR").single()
    // The queued fix goes up as exactly one BROADCAST_ERROR row, whose message starts with the
    // NATIVE_GAP reason.
    assertTrue(gap.getString("error_message").startsWith("NATIVE_GAP reason=NO_NETWORK "))
    assertEquals("NO_NETWORK", gap.getString("error_type"))
    assertTrue(backend.rows("drivers")[0].has("location_updated_at"))
  }

  @Test
  fun anExpiredAccessTokenIsRefreshedAndThePatchRetried() {
    // The token is already expired on the backend, 60 s in the past, but the line below makes the
    // stored session claim another hour.
    val dead = backend.signIn("user-1", expiresInSec = -60)
    // The phone still takes it for good, so nothing is refreshed ahead of time.
    dead.put("expires_at", System.currentTimeMillis() / 1000 + 3600)
    goOnline(js(), dead)
    assertTrue(Device.waitFor { health("BROADCAST_SUCCESS").isNotEmpty() })
    assertEquals(0, queue().length())
    // A different refresh token in the saved session shows that a refresh took place.
    assertNotEquals(dead.getString("refresh_token"), JSONObject(HeartbeatPrefs.getSession(app)!!).getString("refresh_token"))
  }

  @Test
  fun aSessionReplacedOnAnotherPhoneIsClearedAndStopsTheService() {
    val mine = backend.signIn("user-1")
    // A second sign-in for the same user replaces mine; the test expects the service to stop
    // itself and the session to be cleared.
    backend.signIn("user-1")
    val service = goOnline(js(), mine)
    assertTrue(Device.waitFor { shadowOf(service).isStoppedBySelf })
    assertEquals(null, HeartbeatPrefs.getSession(app))
  }

  @Test
  fun aDriverRowThatDoesNotMatchQueuesHttpError404() {
    // The user_id does not match the signed-in user, and the test expects reason "HTTP_ERROR 404".
    backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"someone-else"}"""))
    goOnline(js())
    assertTrue(Device.waitFor { queue().length() == 1 })
    assertEquals("HTTP_ERROR 404", queue().getJSONObject(0).getString("reason"))
  }

  @Test
  fun noLocationQueuesNoGps() {
    goOnline(js(), fix = false)
    assertTrue(Device.waitFor { health("BROADCAST_ERROR").isNotEmpty() })
    // The reason starts with "NO_GPS " followed by more text; the health row's error_type is just
    // "NO_GPS".
    assertTrue(queue().getJSONObject(0).getString("reason").startsWith("NO_GPS "))
    assertEquals("NO_GPS", health("BROADCAST_ERROR").single().getString("error_type"))
  }
}
