/*
 * Plays the JS side and the app's screen around the heartbeat module, then prints what came back.
 * It seeds a backend with two online drivers, an open panic alert, a requested ride and a pending
 * offer of that ride to driver-1, and signs in user-1. It then sets up the device, calls
 * setSession and start through the module definition, and drives the queued HeartbeatService by
 * hand. It waits until the driver row has a location time, a ride is ringing and a notification
 * tagged panic-1 is shown. Last it prints the PiP fare strip and stops everything.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import expo.modules.kotlin.AppContext
import java.time.Instant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: plays the host (the JS side and the app's main screen) and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val backend = BackendServer()
    backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","name":"Ana","vehicle_plate":"ANA1B23","status":"ONLINE","current_latitude":-23.5505,"current_longitude":-46.6333}"""))
    backend.insert("drivers", JSONObject("""{"id":"driver-2","user_id":"user-2","name":"Bruno","vehicle_plate":"BRU4C56","status":"ONLINE"}"""))
    // The wait below looks for a notification tagged "panic-1"; SosAlarm.show posts each alert
    // with its alert id as the tag.
    backend.insert("panic_alerts", JSONObject("""{"id":"panic-1","triggered_by_user":"user-2","status":"OPEN","latitude":-23.5550,"longitude":-46.6350}"""))
    backend.insert("rides", JSONObject("""{"id":"ride-1","driver_id":"driver-1","status":"REQUESTED","dispatch_round":1}"""))
    // The offer expires 30 s from now, written as an ISO-8601 instant string by Instant.toString.
    backend.insert("ride_dispatch_attempts", JSONObject().put("id", "attempt-1").put("ride_id", "ride-1").put("driver_id", "driver-1").put("status", "PENDING").put("offer_expires_at", Instant.now().plusSeconds(30).toString()))
    val session = backend.signIn("user-1")

    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The module's ctx getter reads appContext.reactContext on every call, so appContext must be
    // set before any function runs.
    val module = NativeHeartbeatModule().apply { appContext = AppContext(app, activity) }
    val js = module.definition()
    // Permissions, network and GPS fix are put in place before start, so they exist when the
    // service is created.
    Device.setUp(app)
    Device.online(app)
    Device.at(app, -23.5510, -46.6340)

    // The session is saved before start, so it is already in the prefs when the service begins.
    js.call("setSession", session.toString())
    js.call("start", backend.url, backend.anonKey, "user-1", "driver-1", "1.0.0")
    // Under Robolectric, start only records the start intent; nextStartedService takes it, and
    // create plus startCommand run the service's lifecycle here.
    val service = Robolectric.buildService(HeartbeatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // The result is ignored, so the prints below still run after the 30 s timeout.
    Device.waitFor {
      backend.rows("drivers")[0].has("location_updated_at") && js.call("ringingRideId") != null &&
        nm.activeNotifications.any { it.tag == "panic-1" }
    }

    val driver = backend.rows("drivers")[0]
    println("driver row: lat=${driver.opt("current_latitude")} lng=${driver.opt("current_longitude")} at=${driver.opt("location_updated_at")}")
    println("ringing ride: ${js.call("ringingRideId")}")
    for (n in nm.activeNotifications) {
      val extras = n.notification.extras
      println("notification ${n.tag ?: n.id}: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
    }
    println("native log:\n${js.call("readNativeLog")}")

    // Arguments in order: fare 18.5, km 2.4, secs 300, kmRate 1.9, secRate 0.01, isRunning false,
    // text; SetFareFunction casts them and passes them to PipOverlay.setFare.
    js.call("setFare", 18.5, 2.4, 300.0, 1.9, 0.01, false, "EM CORRIDA")
    activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    PipOverlay.onPipChanged(activity, true)
    PipMapFocus.onPipChanged(activity, true)
    // Runs the UI work queued by the PiP callbacks before the views are read.
    shadowOf(Looper.getMainLooper()).idle()
    println("PiP fare strip: ${texts(activity.findViewById<View>(android.R.id.content)!!).joinToString(" / ")}")

    // stop disables the prefs flag, cancels the alarm and asks to stop the service; destroy runs
    // onDestroy, which that request does not do here.
    js.call("stop")
    service.destroy()
    backend.close()
  }

  /**
   * Checks only each TextView's own visibility, so a visible TextView inside a hidden ViewGroup is
   * still collected.
   */
  private fun texts(v: View): List<String> = when (v) {
    is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }
}
