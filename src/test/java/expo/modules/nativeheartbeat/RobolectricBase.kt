package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import backend.BackendServer
import com.facebook.react.bridge.ReactSoftExceptionLogger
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
  val services = ArrayList<ServiceController<HeartbeatService>>()

  @Before
  fun newProcess() {
    for (name in listOf("dir", "app")) {
      NativeLog::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    NativeLog::class.java.getDeclaredField("softInstalled").apply { isAccessible = true }.setBoolean(null, false)
    (field(ReactSoftExceptionLogger, "listeners") as MutableList<*>).clear()
    RideAlarm.ringingRideId = null
    RideAlarm.appForeground = false
    RideAlarm.resetLaunch()
  }

  @After
  fun stopEverything() {
    HeartbeatPrefs.setEnabled(app, false)
    for (c in services) {
      val poller = field(c.get(), "pollThread") as Thread?
      c.destroy()
      poller?.join(20_000)
    }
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

  /** Driver-1 (user-1) is signed in on a phone with a fix (or not) and a network, and goes online. */
  fun goOnline(
    js: ModuleDefinitionData,
    session: JSONObject? = null,
    validated: Boolean = true,
    fix: Boolean = true,
  ): HeartbeatService {
    usedBackend = true
    if (backend.rows("drivers").none { it.optString("id") == "driver-1" }) {
      backend.insert("drivers", JSONObject("""{"id":"driver-1","user_id":"user-1","status":"ONLINE","current_latitude":-23.5505,"current_longitude":-46.6333}"""))
    }
    Device.setUp(app)
    Device.online(app, validated)
    if (fix) Device.at(app, -23.5505, -46.6333)
    js.call("setSession", (session ?: backend.signIn("user-1")).toString())
    js.call("start", backend.url, backend.anonKey, "user-1", "driver-1", "1.0")
    return runStartedService()
  }

  /** The app's main screen is the host's: it is registered as the launcher. */
  fun mainScreen(): ComponentName {
    val main = ComponentName(app.packageName, "com.tortevel.driver.MainActivity")
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    return main
  }

  fun nativeLog(): String = java.io.File(app.filesDir, "mai-native.log").let { if (it.exists()) it.readText() else "" }

  /** A private field of one of the module's objects or services, for what no member shows. */
  fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
