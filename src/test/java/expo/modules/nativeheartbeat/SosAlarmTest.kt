/*
 * Tests panic-alert handling by the service's poller against the in-memory backend. Open alerts
 * from other users near the driver come from the `nearby_open_panic_alerts` rpc. Each one is
 * notified once under its alert id as tag, with the name, plate and distance, and plays
 * `SosAlarm`'s sound. Alerts that drop out of the list are cancelled. While in a ride, the
 * driver's own open alert gets the device's fix through `panic_update_location` until it is
 * resolved. Each poller lap rewrites the `sos_active` preference, which `nextSosLap` uses to wait
 * for a whole lap.
 */
package expo.modules.nativeheartbeat

import android.app.NotificationManager
import android.media.MediaPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SosAlarmTest : RobolectricBase() {
  private val nm by lazy { app.getSystemService(NotificationManager::class.java)!! }

  /**
   * Inserts an OPEN alert, raised by `user`, at the given point.
   */
  private fun alert(id: String, user: String, lat: Double, lng: Double) =
    backend.insert("panic_alerts", JSONObject().put("id", id).put("triggered_by_user", user).put("status", "OPEN").put("latitude", lat).put("longitude", lng))

  /**
   * Alarm notifications are tagged with their alert id.
   */
  private fun shown(id: String) = nm.activeNotifications.filter { it.tag == id }

  /** Waits until SosAlarm.show has run for [id] (SOS_ALERT is its last step). */
  private fun alarmed(id: String) = Device.waitFor { nativeLog().contains("\tSOS_ALERT\tid=$id ") }

  private fun sound() = field(SosAlarm, "player") as MediaPlayer?

  /** Waits for the poller's next SOS lap, which rewrites sos_active. */
  private fun nextSosLap(): Boolean {
    // Removing the key and waiting for it to come back proves a new lap ran; the extra 500 ms lets
    // that lap finish its other work.
    HeartbeatPrefs.prefs(app).edit().remove("sos_active").commit()
    return Device.waitFor { HeartbeatPrefs.prefs(app).contains("sos_active") }.also { Thread.sleep(500) }
  }

  @Test
  fun aNearbyOpenAlertNotifiesWithNamePlateAndDistanceAndAFarOneDoesNot() {
    backend.insert("drivers", JSONObject("""{"id":"driver-2","user_id":"user-2","name":"Bruno","vehicle_plate":"BRU4C56"}"""))
    // The driver stands at -23.5505 (`goOnline`). This alert is 0.0045° south, about 0.0045 ×
    // 111,195 ≈ 500 m, so the text reads "a 50x m". The far one is about 5.5 km away, outside the
    // radius the service asks for.
    alert("near", "user-2", -23.5550, -46.6333)
    alert("far", "user-2", -23.6000, -46.6333)
    val js = js()
    goOnline(js)
    assertTrue(alarmed("near"))
    val text = shown("near").single().notification.extras.getCharSequence("android.text").toString()
    assertTrue(text, text.matches(Regex("Bruno • BRU4C56 • a 50\\d m")))
    assertTrue(shown("far").isEmpty())

    assertTrue(sound()!!.isPlaying)
    // Stopping the sound releases the player but keeps the notification.
    js.call("stopSosSound")
    assertNull(sound())
    assertEquals(1, shown("near").size)
  }

  @Test
  fun anAlertNotifiesOnceAndIsCancelledWhenGoneFromTheList() {
    val a = alert("a1", "user-2", -23.5550, -46.6333)
    goOnline(js())
    assertTrue(alarmed("a1"))
    assertTrue(nextSosLap())
    // After a further full lap, a1 has still been logged only once.
    assertEquals(1, nativeLog().lines().count { "\tSOS_ALERT\tid=a1 " in it })

    // The stub's rpc returns only OPEN alerts, so resolving a1 removes it from the next lap's
    // list.
    a.put("status", "RESOLVED")
    assertTrue(Device.waitFor { shown("a1").isEmpty() })
    assertNull(sound())
  }

  @Test
  fun inARideTheOwnOpenPanicGetsTheNewestFixUntilItIsResolved() {
    // The driver is IN_RIDE and has no stored position; the own alert starts without coordinates.
    backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","status":"IN_RIDE"}"""))
    val own = backend.insert("panic_alerts", JSONObject("""{"id":"own","triggered_by_user":"user-1","status":"OPEN"}"""))
    goOnline(js())
    assertTrue(Device.waitFor { own.has("latitude") })
    assertEquals(-23.5505, own.getDouble("latitude"), 1e-9)

    // The stub's rpc would store any position it is sent. An unchanged latitude after the new fix
    // therefore shows the service stopped sending once the alert was RESOLVED.
    own.put("status", "RESOLVED")
    Device.at(app, -23.5600, -46.6400)
    assertTrue(nextSosLap())
    assertEquals(-23.5505, own.getDouble("latitude"), 1e-9)
  }
}
