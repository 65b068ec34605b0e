package expo.modules.nativeheartbeat

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log

/**
 * Taximetro da corrida: os km continuam contando pelo GPS nativo enquanto a corrida roda, mesmo
 * com o JS dormindo. O estado fica em HeartbeatPrefs.prefs.
 */
object RideMeterStore {
  private const val TAG = "MaiRideMeter"

  @Volatile var rideId: String? = null
  @Volatile var running = false
  @Volatile var km = 0.0
  private var lastLat: Double? = null
  private var lastLng: Double? = null
  private var lastAt = 0L
  private var loadedFor: Context? = null
  private var listener: LocationListener? = null
  private var listenerApp: Context? = null

  /** Le o estado salvo, uma vez por processo. */
  @Synchronized
  fun load(ctx: Context) {
    val app = ctx.applicationContext
    if (loadedFor === app) return
    loadedFor = app
    val p = HeartbeatPrefs.prefs(ctx)
    rideId = p.getString("meter_ride_id", null)
    running = p.getBoolean("meter_running", false)
    km = Double.fromBits(p.getLong("meter_km", 0L))
    lastLat = if (p.contains("meter_lat")) Double.fromBits(p.getLong("meter_lat", 0L)) else null
    lastLng = if (p.contains("meter_lng")) Double.fromBits(p.getLong("meter_lng", 0L)) else null
    lastAt = p.getLong("meter_at", 0L)
  }

  /** Estado vindo do JS. */
  @Synchronized
  fun set(ctx: Context, rideId: String?, running: Boolean, km: Double, lat: Double?, lng: Double?, at: Double?) {
    loadedFor = ctx.applicationContext
    this.rideId = rideId
    this.running = running
    this.km = km
    lastLat = lat
    lastLng = lng
    lastAt = at?.toLong() ?: 0L
    save(ctx)
  }

  /** Em corrida, soma o passo desde o ultimo ponto (3 m a 500 m, a regra do PipOverlay). */
  @Synchronized
  fun onLocation(ctx: Context, loc: Location) {
    if (!running || loc.time < lastAt) return
    val lat = lastLat
    val lng = lastLng
    if (lat != null && lng != null) {
      val d = FloatArray(1)
      Location.distanceBetween(lat, lng, loc.latitude, loc.longitude, d)
      val stepKm = d[0] / 1000.0
      if (stepKm > 0.003 && stepKm < 0.5) km += stepKm
    }
    lastLat = loc.latitude
    lastLng = loc.longitude
    lastAt = loc.time
    save(ctx)
  }

  /** Um listener do LocationManager enquanto a corrida roda; nenhum fora dela. */
  @Synchronized
  fun ensureListening(ctx: Context) {
    val app = ctx.applicationContext
    // Um listener de outro Application (processo anterior) nao vale mais.
    if (listenerApp !== app) listener = null
    if (running == (listener != null)) return
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val l = listener
    if (l != null) {
      lm.removeUpdates(l)
      listener = null
      return
    }
    try {
      val nl = LocationListener { onLocation(app, it) }
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, nl, Looper.getMainLooper())
      listener = nl
      listenerApp = app
    } catch (t: Throwable) {
      Log.w(TAG, "listen failed: ${t.message}")
    }
  }

  private fun save(ctx: Context) {
    val e = HeartbeatPrefs.prefs(ctx).edit()
      .putString("meter_ride_id", rideId)
      .putBoolean("meter_running", running)
      .putLong("meter_km", km.toRawBits())
      .putLong("meter_at", lastAt)
    val lat = lastLat
    val lng = lastLng
    if (lat != null && lng != null) e.putLong("meter_lat", lat.toRawBits()).putLong("meter_lng", lng.toRawBits())
    else e.remove("meter_lat").remove("meter_lng")
    e.apply()
  }
}
