package expo.modules.nativeheartbeat

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test is a fresh app process: the objects' state that a process would lose is reset. */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricBase {
  val app: Application get() = RuntimeEnvironment.getApplication()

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
  fun stopSounds() {
    RideSound.stop()
    SosAlarm.stopSound()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
