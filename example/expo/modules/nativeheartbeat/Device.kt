package expo.modules.nativeheartbeat

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.tortevel.driver.R
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/** The host's part under Robolectric: what the phone itself gives the app. */
object Device {
  /** The phone has been up a while, the driver granted location, and the platform knows the app's raw sounds. */
  fun setUp(app: Application) {
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    for (id in listOf(R.raw.chamada, R.raw.sos)) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$id"), ShadowMediaPlayer.MediaInfo(2000, 0))
    }
  }

  /** A GPS fix, now. */
  fun at(app: Application, lat: Double, lng: Double) {
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
      },
    )
  }

  /** The active network is validated (or not). */
  fun online(app: Application, validated: Boolean = true) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  /** Runs the main thread until [done] holds, for at most 30 s. */
  fun waitFor(done: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      Thread.sleep(50)
    }
    return false
  }
}
