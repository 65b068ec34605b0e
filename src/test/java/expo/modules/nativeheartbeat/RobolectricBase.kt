package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.Application
import android.os.Looper
import backend.BackendServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Each test is a fresh app process: the objects' state that a process would lose is reset. */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricBase {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val backend by lazy { BackendServer() }
  private var usedBackend = false
  private val services = ArrayList<ServiceController<HeartbeatService>>()

  @Before
  fun newProcess() {
    for (name in listOf("dir", "app")) {
      NativeLog::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    RideAlarm.ringingRideId = null
    RideAlarm.appForeground = false
    RideAlarm.resetLaunch()
  }

  @After
  fun stopEverything() {
    HeartbeatPrefs.setEnabled(app, false)
    services.forEach { it.destroy() }
    if (usedBackend) backend.close()
    RideSound.stop()
    SosAlarm.stopSound()
  }

  /** The module as the host loads it; its functions are called by name as JS calls them. */
  fun js(activity: Activity? = null): ModuleDefinitionData =
    NativeHeartbeatModule().apply { appContext = AppContext(app, activity) }.definition()

  /** The host builds the service from the intent the code started it with. */
  fun runStartedService(): HeartbeatService {
    val c = Robolectric.buildService(HeartbeatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    services += c
    return c.get()
  }

  /** Driver-1 (user-1) is signed in on a phone with a fix and a validated network, and goes online. */
  fun goOnline(js: ModuleDefinitionData, session: JSONObject? = null): JSONObject {
    usedBackend = true
    if (backend.rows("drivers").none { it.optString("id") == "driver-1" }) {
      backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","status":"ONLINE"}"""))
    }
    val s = session ?: backend.signIn("user-1")
    Device.setUp(app)
    Device.online(app)
    Device.at(app, -23.5505, -46.6333)
    js.call("setSession", s.toString())
    js.call("start", backend.url, backend.anonKey, "user-1", "driver-1", "1.0")
    runStartedService()
    return s
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
