/*
 * Tests `RideMeterStore`'s GPS distance meter. `setRideMeter` seeds the ride id, the running flag,
 * km so far, the last point and its time. `ensureListening` then registers for GPS fixes, which
 * the meter adds only while running, only for steps between 3 m and 500 m, and only when a fix is
 * not older than the last one. The state is kept in preferences, and `getRideMeter` reloads it
 * after the in-memory copy is cleared.
 */
package expo.modules.nativeheartbeat

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RideMeterStoreTest : RobolectricBase() {
  /**
   * Monotonic clock for the fixes, advanced 2 s per `fix()` call.
   */
  private var gpsNanos = 0L

  /** A GPS fix 2 s after the previous one, as the listener's interval lets through. */
  private fun fix(lat: Double, lng: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat; longitude = lng; time = at; accuracy = 5f
    gpsNanos += 2_000_000_000L
    elapsedRealtimeNanos = gpsNanos
  }

  @Test
  fun countsGpsStepsFrom3mTo500mOnlyWhileRunningAndSurvivesAReload() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    val js = js()
    // Arguments: ride id, running, km so far (1.0), last latitude and longitude, and last fix time
    // (1000).
    js.call("setRideMeter", "ride-1", true, 1.0, -23.0, -46.0, 1000.0)
    RideMeterStore.ensureListening(app)
    // 0.0009° of latitude is about 0.0009 × 111 km ≈ 100 m, so the meter should read 1.0 + 0.1 =
    // 1.1 km.
    lm.simulateLocation(fix(-23.0 + 0.0009, -46.0, 2000)) // ~100 m: counts
    idle()
    val km = RideMeterStore.km
    assertEquals(1.1, km, 0.005)
    lm.simulateLocation(fix(-23.0 + 0.0009 + 0.00001, -46.0, 3000)) // ~1 m: jitter
    lm.simulateLocation(fix(-23.0 + 0.0109, -46.0, 4000)) // ~1.1 km: a jump
    lm.simulateLocation(fix(-23.0 + 0.0118, -46.0, 1500)) // ~100 m on, but older than the last fix
    idle()
    assertEquals(km, RideMeterStore.km, 0.0)
    // `meter_at` ends at 4000. The 1.1 km jump added no distance but its time was recorded, and
    // the fix at 1500, being older, did not change it.
    assertEquals(4000L, HeartbeatPrefs.prefs(app).getLong("meter_at", 0L))

    // The meter is re-seeded as stopped from the jump point. Neither a listener fix nor a direct
    // `onLocation` call may then add distance.
    js.call("setRideMeter", "ride-1", false, RideMeterStore.km, -23.0109, -46.0, 4000.0)
    RideMeterStore.ensureListening(app)
    lm.simulateLocation(fix(-23.0118, -46.0, 5000))
    RideMeterStore.onLocation(app, fix(-23.0127, -46.0, 6000))
    assertEquals(1.1, RideMeterStore.km, 0.005)

    // Clearing `loadedFor` and `km` imitates a new process, so `getRideMeter` must reload the ride
    // from preferences.
    RideMeterStore::class.java.getDeclaredField("loadedFor").apply { isAccessible = true }.set(null, null)
    RideMeterStore.km = 0.0
    val meter = js.call("getRideMeter") as Map<*, *>
    assertEquals("ride-1", meter["rideId"])
    assertEquals(false, meter["running"])
    assertEquals(1.1, meter["km"] as Double, 0.005)
  }
}
