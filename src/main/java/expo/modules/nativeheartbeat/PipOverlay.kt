/*
 * Draws a Picture-in-Picture overlay on top of the Activity's content view. The overlay holds a
 * Google map with the route, pickup and destination markers and an optional trail of walked
 * points, plus a bottom strip with a live fare estimate. Callers push state through setRoute,
 * setTrail, setFare, setOffline and clear, while onPipChanged builds the overlay on entering PiP
 * and removes it on leaving. Most state changes are posted to a main-looper handler, where a
 * one-second ticker re-renders the fare and the map's location listener adds GPS distance and
 * trail points. Errors are caught and logged, not thrown.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.util.Locale

/**
 * PIP puro NATIVO. Quando a Activity entra em PiP, desenha no View da janela
 * (android.R.id.content): mapa (Google) com a rota/pontinhos e uma faixita embaixo
 * com o contador do valor (atualizado em tempo real; run: +distância real do GPS, 1s).
 * Todas as chamadas são best-effort.
 */
object PipOverlay {
  /**
   * Main-looper handler. Posts from the public setters, network callbacks and the fare ticker all
   * run here, on the UI thread where views and map objects are touched.
   */
  private val main = Handler(Looper.getMainLooper())

  // rota + pontos fixos (embarque/destino) vindos do JS
  @Volatile private var route = emptyList<LatLng>()
  /**
   * Null unless both coordinates were given. The destination also controls the trail: the trail is
   * only drawn while dest is null.
   */
  @Volatile private var pickup: LatLng? = null
  @Volatile private var dest: LatLng? = null

  // tracejado percorrido: só SEM destino
  private val trail = ArrayList<LatLng>()

  // internet do aparelho: banner visual + mapa sem tiles
  @Volatile private var offline = false
  /**
   * Fallback context for logging and the version lookup when a caller passes none. It is set by
   * setRoute and onPipChanged.
   */
  private var appCtx: Context? = null

  // tracejado = mesmo Polyline preto largo + amarelo estreito
  private var trailBlack: Polyline? = null
  private var trailYellow: Polyline? = null
  /**
   * Trail size at the last progress log, so the listener logs once per 20 new points.
   */
  private var trailLogAt = 0

  // quilometragem real do run: deltas do GPS (via MyLocationChangeListener)
  private var lastLoc: Location? = null
  /**
   * Kilometres summed from GPS deltas since the last setFare. It only grows while running and is
   * the only distance priced on top of baseFare.
   */
  private var extraKm = 0.0

  // estado do valor
  @Volatile private var baseFare: Double? = null
  @Volatile private var baseKm = 0.0
  @Volatile private var baseSecs = 0.0
  @Volatile private var perKm = 0.0
  @Volatile private var perSec = 0.0
  @Volatile private var running = false
  /**
   * Wall-clock milliseconds when the current fare base arrived. The elapsed time since then is the
   * live seconds that render charges at perSec.
   */
  @Volatile private var baseAt = 0L
  @Volatile private var label = "MAI DRIVE"

  // overlay
  private var overlay: View? = null
  private var mapView: MapView? = null
  private var gmap: GoogleMap? = null
  private var labelView: TextView? = null
  private var valueView: TextView? = null
  private var offlineBanner: TextView? = null
  private var netCallback: ConnectivityManager.NetworkCallback? = null
  private var ticker: Runnable? = null
  /**
   * Only objects added by drawRoute go in this list, so a redraw removes them without touching the
   * trail polylines.
   */
  private val drawn = mutableListOf<Any>() // polylines + markers de marcação

  @JvmStatic
  fun setRoute(
    ctx: Context?,
    coords: List<Double>,
    pLat: Double?,
    pLng: Double?,
    dLat: Double?,
    dLng: Double?,
  ) {
    // coords is a flat lat,lng,lat,lng list, and a trailing odd value is ignored. For example, a
    // list of three values yields one point. Drawing is posted because gmap must be used on the UI
    // thread.
    try {
      if (ctx != null) appCtx = ctx.applicationContext
      val pts = ArrayList<LatLng>(coords.size / 2)
      var i = 0
      while (i + 1 < coords.size) {
        pts.add(LatLng(coords[i], coords[i + 1]))
        i += 2
      }
      route = pts
      pickup = if (pLat != null && pLng != null) LatLng(pLat, pLng) else null
      dest = if (dLat != null && dLng != null) LatLng(dLat, dLng) else null
      // No camera refit here. updateTrail runs as well because a change of dest to or from null
      // shows or removes the trail.
      main.post { drawRoute(false); updateTrail() }
      log(ctx, "PIP_NATIVE_ROUTE_SET", "points=${pts.size} pickup=${pickup != null} dest=${dest != null}")
    } catch (e: Throwable) {
      log(ctx, "PIP_NATIVE_ROUTE_FAIL", e.toString().take(300))
    }
  }

  // Modo offline explícito do JS; a detecção autônoma fica em listenNetwork.
  @JvmStatic
  fun setOffline(value: Boolean) {
    // The network callback can overwrite this flag as soon as connectivity changes.
    main.post { offline = value; applyOfflineUi() }
  }

  /**
   * Reports offline unless the active network has both INTERNET and VALIDATED. A missing network
   * or missing capabilities count as offline, and on an exception the current flag is kept.
   */
  private fun networkOffline(ctx: Context): Boolean {
    return try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val net = cm.activeNetwork ?: return true
      val caps = cm.getNetworkCapabilities(net) ?: return true
      !(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    } catch (e: Throwable) { offline }
  }

  private fun applyOfflineUi() {
    offlineBanner?.visibility = if (offline) View.VISIBLE else View.GONE
    // MAP_TYPE_NONE stops drawing tiles, while the polylines and markers stay visible.
    try { gmap?.mapType = if (offline) GoogleMap.MAP_TYPE_NONE else GoogleMap.MAP_TYPE_NORMAL } catch (_: Throwable) {}
  }

  private fun listenNetwork(ctx: Context) {
    // Unregisters first so a repeated show never leaves two callbacks registered.
    stopListenNetwork(ctx)
    try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val cb = object : ConnectivityManager.NetworkCallback() {
        // Posted to the main handler because the flag is applied to views, which must happen on
        // the UI thread.
        override fun onLost(network: Network) { main.post { offline = true; applyOfflineUi() } }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
          val off = !(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
          main.post { offline = off; applyOfflineUi() }
        }
      }
      cm.registerDefaultNetworkCallback(cb)
      netCallback = cb
      // Reads the current state directly so the banner is right before the first callback arrives.
      offline = networkOffline(ctx) // estado real já
      applyOfflineUi()
    } catch (_: Throwable) {}
  }

  private fun stopListenNetwork(ctx: Context) {
    try {
      // netCallback is cleared below even if unregistering throws.
      netCallback?.let { (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
    } catch (_: Throwable) {}
    netCallback = null
  }

  // Tracejado vindo do JS: substitui todos os pontos de uma vez.
  @JvmStatic
  fun setTrail(ctx: Context?, coords: List<Double>) {
    // Parsing happens on the caller's thread. Replacing the shared trail list is posted to the UI
    // thread, where the location listener also appends to it.
    val pts = ArrayList<LatLng>(coords.size / 2)
    var i = 0
    while (i + 1 < coords.size) { pts.add(LatLng(coords[i], coords[i + 1])); i += 2 }
    main.post {
      trail.clear(); trail.addAll(pts)
      updateTrail()
      log(ctx, "PIP_NATIVE_TRAIL", "set points=${trail.size}")
    }
  }

  // tracejado percorrido: SÓ sem destino (com destino a rota já aparece); senão remove
  private fun updateTrail() {
    val map = gmap ?: return
    try {
      // The trail is drawn only with no destination and at least two points. Otherwise both
      // polylines are removed and nulled, so the next call recreates them. Their zIndex 3 and 4
      // keep them above the route's 1 and 2.
      if (dest == null && trail.size >= 2) {
        if (trailBlack == null) {
          trailBlack = map.addPolyline(PolylineOptions().color(Color.BLACK).width(16f).zIndex(3f))
          trailYellow = map.addPolyline(PolylineOptions().color(Color.parseColor("#FFC107")).width(10f).zIndex(4f))
        }
        trailBlack?.points = trail
        trailYellow?.points = trail
      } else {
        trailBlack?.remove(); trailYellow?.remove()
        trailBlack = null; trailYellow = null
      }
    } catch (e: Throwable) { log(null, "PIP_NATIVE_TRAIL", "fail ${e.toString().take(200)}") }
  }

  // Estado do valor
  @JvmStatic
  fun setFare(fare: Double?, km: Double, secs: Double, kmRate: Double, secRate: Double, isRunning: Boolean, text: String) {
    // A new base also resets lastLoc, so the next GPS fix starts fresh with no delta measured
    // against a stale position.
    main.post {
      baseFare = fare; baseKm = km; baseSecs = secs; perKm = kmRate; perSec = secRate
      running = isRunning; label = text; baseAt = System.currentTimeMillis()
      extraKm = 0.0; lastLoc = null // base nova zera o acumulado
      render()
    }
  }

  @JvmStatic
  fun clear(activity: Activity?) {
    main.post {
      // Restores every field to its initial value. The overlay is hidden only when an activity
      // with a content view is given.
      label = "MAI DRIVE"; baseFare = null; baseKm = 0.0; baseSecs = 0.0; perKm = 0.0; perSec = 0.0; running = false; baseAt = 0L
      extraKm = 0.0; lastLoc = null
      route = emptyList(); pickup = null; dest = null; trail.clear()
      try {
        val root = activity?.findViewById<ViewGroup>(android.R.id.content)
        if (activity != null && root != null) hide(activity, root)
      } catch (_: Throwable) {}
      log(activity, "PIP_NATIVE_CLEARED", "ok")
    }
  }

  @JvmStatic
  fun onPipChanged(activity: Activity, inPip: Boolean) {
    appCtx = activity.applicationContext
    // Used as the overlay's parent. Without it nothing can be shown or hidden, so the call just
    // logs.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    if (root == null) {
      log(activity, "PIP_NATIVE_NO_CONTENT", "inPip=$inPip")
      return
    }
    log(activity, "PIP_NATIVE_CHANGED", "inPip=$inPip content=${root.width}x${root.height} route=${route.size} fare=${baseFare != null}")
    if (inPip) show(activity, root) else hide(activity, root)
  }

  /**
   * Uses pt-BR grouping, so 1234.5 becomes "R$ 1.234,50".
   */
  private fun brl(v: Double) = "R$ " + String.format(Locale("pt", "BR"), "%,.2f", v)

  private fun render() {
    val lv = labelView ?: return
    val vv = valueView ?: return
    // Live seconds count only while running. When stopped, the time and distance shown stay at the
    // base values.
    val liveSecs = if (running) (System.currentTimeMillis() - baseAt).toDouble() / 1000.0 else 0.0
    val s = baseSecs + liveSecs
    val km = baseKm + extraKm // real no run; parado fica na base
    lv.text = label
    val fare = baseFare
    // With no fare, the value line is hidden but the label still shows.
    if (fare == null) { vv.visibility = View.GONE; return }
    // Only the extra distance and live time are priced on top of baseFare. Example: fare 20,
    // extraKm 1.5 at perKm 2, and 60 s at perSec 0.05 give 20 + 3 + 3 = 26, shown as "R$ 26,00".
    val value = fare + extraKm * perKm + liveSecs * perSec
    // Hours appear only from 3600 s. So 3725 s shows as "1:02:05", and 125 s shows as "02:05".
    val time = if (s.toLong() >= 3600) String.format(Locale.US, "%d:%02d:%02d", s.toLong() / 3600, (s.toLong() % 3600) / 60, s.toLong() % 60)
               else String.format(Locale.US, "%02d:%02d", s.toLong() / 60, s.toLong() % 60)
    vv.visibility = View.VISIBLE
    vv.text = "${brl(value)} • ${String.format(Locale("pt", "BR"), "%.1f", km)} km • $time  (estimado)"
  }

  // Desenha polyline + marcadores na ORDEM certa (preto, amarelo, embarque verde, destino vermelho);
  // fit=true enquadra em seguida. Idempotente: remove só o que ele mesmo adicionou.
  private fun drawRoute(fit: Boolean) {
    val map = gmap ?: return
    try {
      // Clearing what was added before makes repeated calls safe, so route updates never stack
      // duplicate lines or markers.
      drawn.forEach { when (it) { is Polyline -> it.remove(); is Marker -> it.remove() } }
      drawn.clear()
      val r = route
      if (r.size >= 2) {
        drawn += map.addPolyline(PolylineOptions().addAll(r).color(Color.BLACK).width(16f).zIndex(1f))
        drawn += map.addPolyline(PolylineOptions().addAll(r).color(Color.parseColor("#FFC107")).width(10f).zIndex(2f))
      }
      pickup?.let { drawn += map.addMarker(MarkerOptions().position(it).title("Embarque").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)))!! }
      dest?.let { drawn += map.addMarker(MarkerOptions().position(it).title("Destino").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))!! }
      if (fit) {
        // Frames the route together with the last GPS fix when one is known.
        val last = lastLoc
        fitRoute(last?.let { LatLng(it.latitude, it.longitude) })
      }
    } catch (e: Throwable) { log(null, "PIP_NATIVE_ROUTE_FAIL", "draw ${e.toString().take(300)}") }
  }

  // Enquadra eu + rota (até 40 pontos). Um ponto só: zoom fixo nele.
  private fun fitRoute(me: LatLng?) {
    val map = gmap ?: return
    val view = mapView ?: return
    // newLatLngBounds is given the view's size, so framing is skipped until the map has been laid
    // out.
    if (view.width <= 0 || view.height <= 0) return
    val b = LatLngBounds.builder()
    var n = 0
    me?.let { b.include(it); n++ }
    // At most the first 40 route points are included. Example: no location and a one-point route
    // gives n = 1, so the camera zooms to 16 on route[0] instead of fitting bounds with 24 px
    // padding.
    route.take(40).forEach { b.include(it); n++ }
    if (n == 0) return
    try {
      if (n == 1) map.moveCamera(CameraUpdateFactory.newLatLngZoom(me ?: route[0], 16f))
      else map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), view.width, view.height, 24))
    } catch (_: Throwable) {}
  }

  private fun show(activity: Activity, content: ViewGroup) {
    // Guarded by overlay, which hide's finally block always resets.
    if (overlay != null) return
    try {
      val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor("#111827"))
        // Clickable so touches are consumed by the overlay instead of reaching the content
        // underneath.
        isClickable = true
        elevation = 10000f // acima do conteúdo da Activity
      }
      // Banner no topo, acima do mapa. Vem direto do estado de rede do aparelho.
      offlineBanner = TextView(activity).apply {
        text = "SEM INTERNET — sincroniza quando a rede voltar"
        setTextColor(Color.WHITE); textSize = 9f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setBackgroundColor(Color.parseColor("#B91C1C")); setPadding(8, 6, 8, 6)
        visibility = if (offline) View.VISIBLE else View.GONE
      }
      root.addView(offlineBanner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      val map = MapView(activity, GoogleMapOptions().compassEnabled(false).mapToolbarEnabled(false).zoomControlsEnabled(false))
      // Zero height with weight 1 lets the map fill the space between the banner and the value
      // strip.
      root.addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
      listenNetwork(activity)
      // Separador amarelo + faixa do valor embaixo.
      val divider = View(activity).apply { setBackgroundColor(Color.parseColor("#FACC15")) }
      root.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5))
      val panel = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#111111"))
        setPadding(6, 4, 6, 6); gravity = Gravity.CENTER_HORIZONTAL
      }
      val lv = TextView(activity).apply { setTextColor(Color.parseColor("#FACC15")); textSize = 9f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; maxLines = 1 }
      val vv = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 10f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; maxLines = 1 }
      panel.addView(lv); panel.addView(vv)
      root.addView(panel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

      content.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      // Keeps the overlay drawn above siblings that were added earlier to the content view.
      root.bringToFront()
      overlay = root; mapView = map; labelView = lv; valueView = vv
      render()

      val tick = object : Runnable {
        // Reschedules itself every second until hide removes it from the handler.
        override fun run() { render(); main.postDelayed(this, 1000) }
      }
      ticker = tick
      main.postDelayed(tick, 1000)

      // The MapView is not hosted by a fragment, so its lifecycle is driven by hand. It starts
      // here without saved state, and hide runs pause, stop and destroy.
      map.onCreate(null); map.onStart(); map.onResume()
      // Log do tamanho real do overlay/mapa na janela PiP, uma vez por exibição.
      var loggedSize = false
      // The flag is captured by the listener, so the size is logged once, on the first layout with
      // a non-zero width.
      root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        if (!loggedSize && v.width > 0) { loggedSize = true; log(activity, "PIP_NATIVE_OVERLAY_LAYOUT", "overlay=${v.width}x${v.height} map=${map.width}x${map.height}") }
      }
      map.getMapAsync { g ->
        try {
          gmap = g
          g.uiSettings.isMyLocationButtonEnabled = false
          g.uiSettings.setAllGesturesEnabled(false) // preview não interage
          try { g.isMyLocationEnabled = true } catch (e: Throwable) { log(activity, "PIP_NATIVE_MYLOC_FAIL", e.toString()) }
          applyOfflineUi() // offline já ativo -> mapa sem tiles de cara
          drawRoute(false)
          // Any old trail polylines belong to a previous map. Without nulling them, updateTrail
          // would update the stale objects instead of adding new ones to this map.
          trailBlack = null; trailYellow = null // limpa ref velha (mapa pode ter sido recriado)
          updateTrail() // tracejado se já existir
          log(activity, "PIP_NATIVE_TRAIL", "draw points=${trail.size} dest=${dest != null}")
          // Enquadra no 1º fix do próprio mapa; depois só acompanha a posição.
          var afterFirst = false
          g.setOnMyLocationChangeListener { loc ->
            // Distância do GPS = quilometragem real (mesma amostra que pontua o tracejado)
            val prev = lastLoc
            if (running && prev != null) {
              // distanceTo gives metres, converted here to km. Only moves between 3 m and 500 m
              // count, so 120 m adds 0.12 and 2 m adds nothing.
              val d = prev.distanceTo(loc) / 1000.0
              if (d > 0.003 && d < 0.5) extraKm += d // descarta jitter parado e pulos absurdos
            }
            lastLoc = loc
            val eu = LatLng(loc.latitude, loc.longitude)
            // Movimentei >5m desde o último ponto?
            if (dest == null && running && loc.hasAccuracy() && loc.accuracy < 30f) { // GPS ruim não risca
              val last = trail.lastOrNull()
              val moved = FloatArray(1)
              if (last != null) Location.distanceBetween(last.latitude, last.longitude, eu.latitude, eu.longitude, moved)
              if (last == null || moved[0] > 5f) {
                trail.add(eu)
                updateTrail()
                if (trail.size - trailLogAt >= 20) { trailLogAt = trail.size; log(null, "PIP_NATIVE_TRAIL", "points=${trail.size}") }
              }
            }
            // The first fix frames the route around the user. Later fixes only pan the camera and
            // keep the current zoom.
            if (!afterFirst) { afterFirst = true; fitRoute(eu) }
            else g.animateCamera(CameraUpdateFactory.newLatLng(eu))
          }
          // Fallback: sem fix do mapa ainda, enquadra já com a posição conhecida do aparelho + rota.
          LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener { loc ->
            if (loc != null && !afterFirst) fitRoute(LatLng(loc.latitude, loc.longitude))
          }
          // Posted to the view queue, giving layout a chance to size the map, which fitRoute
          // needs.
          if (route.isNotEmpty()) map.post { fitRoute(null) }
          log(activity, "PIP_NATIVE_MAP_READY", "route=${route.size}")
        } catch (e: Throwable) { log(activity, "PIP_NATIVE_MAP_FAIL", e.toString()) }
      }
      log(activity, "PIP_NATIVE_OVERLAY_ON", "content=${content.width}x${content.height} route=${route.size} fare=${baseFare != null}")
    } catch (e: Throwable) { log(activity, "PIP_NATIVE_OVERLAY_FAIL", e.toString().take(400)) }
  }

  private fun hide(activity: Activity, content: ViewGroup) {
    // Does nothing when no overlay is shown. The ticker and network callback stop before the map
    // is destroyed and the view removed.
    val o = overlay ?: return
    try {
      ticker?.let { main.removeCallbacks(it) }
      stopListenNetwork(activity)
      mapView?.let { try { it.onPause(); it.onStop(); it.onDestroy() } catch (_: Throwable) {} }
      content.removeView(o)
      log(activity, "PIP_NATIVE_OVERLAY_OFF", "ok")
    } catch (e: Throwable) {
      log(activity, "PIP_NATIVE_OVERLAY_OFF_FAIL", e.toString())
    } finally {
      // SEMPRE zera estado nativo (mesmo se a limpeza falhou) — senão o
      // próximo show() retornaria cedo com o overlay antigo.
      overlay = null; mapView = null; gmap = null; labelView = null; valueView = null; ticker = null
      offlineBanner = null
      drawn.clear()
    }
  }

  /**
   * Returns a version-code prefix for log lines. It uses longVersionCode on Android P and later,
   * and the older int field before that.
   */
  private fun ver(c: Context?): String = try {
    val ctx = c ?: appCtx
    if (ctx == null) "vc=?" else {
      val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      "vc=" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }
  } catch (_: Throwable) { "vc=?" }

  private fun log(c: Context?, tag: String, msg: String) {
    // Logging failures are swallowed so a log call can never break overlay handling.
    try { NativeLog.log(c ?: appCtx, tag, "${ver(c)} $msg") } catch (_: Throwable) {}
  }
}
