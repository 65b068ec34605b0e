/*
 * Drives the module's JS-callable functions by name through the definition that `js()` builds,
 * then checks their native effects through Robolectric shadows, `HeartbeatPrefs` and the in-memory
 * backend. The tests cover five things: service start and stop with its tick alarm, native session
 * refresh, the PiP overlay fed by route, trail, fare and offline state, the PiP gate, and the
 * foreground flag. Tests that need the backend call `goOnline`, which starts the service. They
 * then poll with `Device.waitFor` until the backend shows the poller's writes.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.AlarmManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NativeHeartbeatModuleTest : RobolectricBase() {
  /**
   * True once the first drivers row has `location_updated_at`, that is, once the service has made
   * a write the backend accepted. The stub refuses writes with a missing, expired or replaced
   * token, so this also shows the session in use was valid.
   */
  private fun positionSent() = Device.waitFor { backend.rows("drivers")[0].has("location_updated_at") }

  @Test
  fun startEnablesAndRunsTheServiceAndStopDisablesCancelsTheTickAndStopsIt() {
    val js = js()
    // The arguments follow the order `goOnline` uses: url, anon key, user id, driver id, then
    // "1.0". No backend is needed, because only the local effects of start are checked.
    js.call("start", "http://127.0.0.1:9", "anon", "user-1", "driver-1", "1.0")
    assertEquals(true, js.call("isEnabled"))
    // `runStartedService` builds the service from the next started-service intent. It therefore
    // fails unless start actually issued `startService` for `HeartbeatService`.
    val service = runStartedService()
    assertEquals(HeartbeatService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // Exactly one alarm, the service's tick, should be scheduled after start.
    assertEquals(1, alarms.scheduledAlarms.size)

    assertEquals(true, js.call("stop"))
    assertEquals(false, js.call("isEnabled"))
    // Stop must cancel that alarm and send a stop for `HeartbeatService`, as the next assertion
    // checks.
    assertEquals(0, alarms.scheduledAlarms.size)
    assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun aSessionAboutToExpireIsRotatedNativelyAndTheNewOneStored() {
    // A 60 s lifetime is short enough that the native side should refresh the session before using
    // it.
    val old = backend.signIn("user-1", expiresInSec = 60)
    goOnline(js(), old)
    assertTrue(positionSent())
    val stored = JSONObject(HeartbeatPrefs.getSession(app)!!)
    // The stub issues a new refresh token with 3600 s of life. A different token and a later
    // `expires_at` (about now+3600 against now+60) show that a refresh happened and its result was
    // stored.
    assertNotEquals(old.getString("refresh_token"), stored.getString("refresh_token"))
    assertTrue(stored.getLong("expires_at") > old.getLong("expires_at"))
  }

  @Test
  fun whileJsIsAliveTheNativeSideLeavesTheSessionAlone() {
    val js = js()
    // With JS marked alive, the stored session must stay byte for byte what `setSession` received,
    // so no native refresh may happen.
    js.call("markJsAlive")
    val old = backend.signIn("user-1", expiresInSec = 60)
    goOnline(js, old)
    assertTrue(positionSent())
    assertEquals(old.toString(), HeartbeatPrefs.getSession(app))
  }

  @Test
  fun routeTrailFareAndOfflineReachThePipOverlayAndClearPipRemovesIt() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val js = js(activity)
    // `setRoute` takes a flat lat,lng list followed by further points. With the last two null,
    // only the "Embarque" marker is expected.
    js.call("setRoute", listOf(-23.0, -46.0, -23.01, -46.01), -23.0, -46.0, null, null)
    js.call("setTrail", listOf(-23.0, -46.0, -23.002, -46.002))
    // The values 10.0, 2.0 and 125.0 should show as "R$ 10,00", "2,0 km" and "02:05", since 125 s
    // is 2 min 5 s.
    js.call("setFare", 10.0, 2.0, 125.0, 1.5, 0.05, false, "EM CORRIDA")
    // Simulates entering PiP, so the overlay is built into the activity's content view.
    PipOverlay.onPipChanged(activity, true)
    js.call("setOffline", true)
    // The overlay work is posted to the main looper and only exists after idling.
    idle()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    var map: GoogleMap? = null
    // The `getMapAsync` callback is delivered on the looper, hence the second `idle` before `map`
    // is read.
    find<MapView>(content).single().getMapAsync { map = it }
    idle()
    // Route and trail together are expected to draw four polylines.
    assertEquals(4, map!!.polylines.size)
    assertEquals(listOf("Embarque"), map!!.markers.map { it.title })
    val texts = find<TextView>(content).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    assertTrue(texts.contains("EM CORRIDA"))
    assertTrue(texts.contains("R$ 10,00 • 2,0 km • 02:05  (estimado)"))
    assertTrue(texts.any { it.startsWith("SEM INTERNET") })
    // Offline mode also blanks the map tiles, not just the "SEM INTERNET" text.
    assertEquals(GoogleMap.MAP_TYPE_NONE, map!!.mapType)

    assertEquals(true, js.call("clearPip"))
    idle()
    // After `clearPip`, no `MapView` may remain anywhere under content.
    assertTrue(find<MapView>(content).isEmpty())
  }

  @Test
  fun forbiddingPipClearsTheGateAndExitPipClearsTheOverlayAndLeavesPip() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val js = js(activity)
    js.call("setPipAllowed", true)
    assertTrue(PipGate.allowed)
    js.call("setPipAllowed", false)
    assertFalse(PipGate.allowed)

    js.call("setPipAllowed", true)
    // The activity must be in PiP mode for `exitPip` to have a PiP to leave.
    activity.enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().build())
    PipOverlay.onPipChanged(activity, true)
    // `exitPip` must close the gate, remove the overlay and move the task to the back.
    js.call("exitPip")
    idle()
    assertFalse(PipGate.allowed)
    assertTrue(find<MapView>(activity.findViewById(android.R.id.content)!!).isEmpty())
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun activityEventsFlipTheForegroundFlag() {
    val js = js()
    // These dispatch the module's activity lifecycle events; `RideAlarm.appForeground` must follow
    // them.
    js.activityEntersForeground()
    assertTrue(RideAlarm.appForeground)
    js.activityEntersBackground()
    assertFalse(RideAlarm.appForeground)
  }

  /**
   * Flattens a view tree depth first, parent before children. For example, content → overlay →
   * `MapView` yields all three in that order.
   */
  private fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

  /**
   * Every view of type `T` in the tree rooted at `v`, including `v` itself.
   */
  private inline fun <reified T : View> find(v: View): List<T> = views(v).filterIsInstance<T>()
}
