package expo.modules.nativeheartbeat

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camada nativa de heartbeat do motorista.
 *
 * Foreground service no MESMO processo do app: a cada alarme envia a posição
 * do motorista, faz poll de chamados e de SOS, e registra as falhas em
 * driver_location_health.
 *
 * O tick NÃO pode matar o processo: cada tick tem timeouts curtos e o corpo
 * inteiro capturado.
 */
class HeartbeatService : Service() {

  private val http by lazy {
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build()
  }
  private val queueLock = Any()
  @Volatile private var lastFix: Location? = null
  @Volatile private var lastAttempt: String? = null // API: ride_dispatch_attempts
  @Volatile private var lastWaitKey: String? = null
  @Volatile private var lastRound = 0
  @Volatile private var lastHealthOkAt = 0L
  private var netCb: ConnectivityManager.NetworkCallback? = null
  @Volatile private var fgActive = false
  private var lastNotifiedText: String? = null
  private var lastNotifiedAt: Long = 0L

  // Poller de chamados (REQUESTED): roda em thread própria no mesmo processo do
  // app, com CPU wakelock PRÓPRIO, e é recriado se parar de bater o heartbeat.
  @Volatile private var pollThread: Thread? = null
  @Volatile private var lastPollAt = 0L
  private var pollCount = 0L
  private var pollWl: PowerManager.WakeLock? = null
  // SOS pânico: contador de voltas do poller (SOS a cada 3 voltas) e id do
  // pânico aberto do próprio usuário.
  private var sosLoop = 0L
  private var ownPanicId: String? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    NativeLog.init(this)
    if (pollThread == null) {
      // A null intent means START_STICKY restarted the service after its process was killed.
      NativeLog.log(this, "HB_SERVICE_START", "action=${intent?.action} restart=${intent == null}")
    }
    // Carrega o estado e (re)liga o listener do RideMeterStore em todo start.
    try { RideMeterStore.load(this); RideMeterStore.ensureListening(this) } catch (t: Throwable) {}
    // This runs before the enabled check because a service started as a foreground service must
    // call startForeground even when it then stops right away.
    goForeground()
    if (!HeartbeatPrefs.isEnabled(this)) {
      Log.i(TAG, "disabled - stopping")
      cancelAlarm(this)
      stopSelf()
      return START_NOT_STICKY
    }
    Log.i(TAG, "onStartCommand action=${intent?.action}")
    // Agenda o PRÓXIMO tick antes do trabalho.
    scheduleNext(this)
    runTick()
    ensurePoller()
    return START_STICKY
  }

  private fun goForeground() {
    val now = SystemClock.elapsedRealtime()
    // The notification isn't re-posted within NOTIF_REFRESH_MS of the last post with the same
    // text.
    if (fgActive && lastNotifiedText == "Voce esta online - mantendo conexao" && now - lastNotifiedAt < NOTIF_REFRESH_MS) {
      return
    }
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "MAI Drive online", NotificationManager.IMPORTANCE_LOW)
      )
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = launch?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notif = builder
      .setContentTitle("MAI Drive")
      .setContentText("Voce esta online - mantendo conexao")
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .setContentIntent(pi)
      .build()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIF_ID,
          notif,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
      } else {
        startForeground(NOTIF_ID, notif)
      }
      fgActive = true
      lastNotifiedText = "Voce esta online - mantendo conexao"
      lastNotifiedAt = now
    } catch (t: Throwable) {
      // FGS negado (por exemplo em background): registra e para o serviço.
      NativeLog.log(this, "N_HB_FGS_DENIED", "${t.javaClass.simpleName}: ${t.message}")
      stopSelf()
    }
  }

  private val ticking = AtomicBoolean(false)

  private fun runTick() {
    // Only one tick runs at a time. A call during a running tick is dropped, not queued, and the
    // finally block clears the flag.
    if (!ticking.compareAndSet(false, true)) return
    // Wake lock CURTO próprio: cobre o tick sem o CPU dormir no meio da
    // chamada de rede.
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorteVel:heartbeat")
    wl.setReferenceCounted(false)
    // The timeout releases the lock on its own if the tick thread never reaches finally. It is not
    // reference-counted, so the single release frees it.
    wl.acquire(45_000L)
    Thread {
      try {
        tick()
      } catch (t: Throwable) {
        try { Log.e(TAG, "tick crashed", t) } catch (e: Throwable) {}
      } finally {
        ticking.set(false)
        try { if (wl.isHeld) wl.release() } catch (e: Throwable) {}
      }
    }.start()
  }

  // ---- diagnóstico ----

  private fun netDesc(): String {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "net=none"
    val t = when {
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
      else -> "other"
    }
    return "net=$t validated=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
  }

  private fun freshLocation(): Pair<Location?, String> {
    val fused = LocationServices.getFusedLocationProviderClient(this)
    // Prioridade 1: fix FRESCO; se falhar, cai para o lastLocation.
    try {
      val cur = Tasks.await(
        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null),
        20, TimeUnit.SECONDS
      )
      if (cur != null) return Pair(cur, "current")
    } catch (e: Throwable) {
      Log.w(TAG, "getCurrentLocation failed: ${e.message}")
    }
    try {
      val last = Tasks.await(fused.lastLocation, 5, TimeUnit.SECONDS)
      if (last != null) return Pair(last, "last")
    } catch (e: Throwable) {
      Log.w(TAG, "lastLocation failed: ${e.message}")
    }
    return Pair(null, "none")
  }

  private fun iso(ms: Long): String {
    // A new formatter per call because SimpleDateFormat is not thread-safe.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date(ms))
  }

  private fun accessToken(): String? {
    val raw = HeartbeatPrefs.getSession(this) ?: return null
    return try {
      // An empty access_token counts as no token.
      JSONObject(raw).optString("access_token").ifEmpty { null }
    } catch (t: Throwable) {
      null
    }
  }

  /** Troca o refresh_token por uma sessão nova, nativamente. */
  private fun refreshSession(url: String, anon: String, failedToken: String?): Boolean {
    synchronized(refreshLock) {
      // Outra thread do serviço pode ter renovado enquanto esta esperava o lock.
      val current = accessToken()
      // The token that got the 401 is no longer the stored one, so another thread refreshed while
      // this one waited for the lock. True tells the caller to retry with the current token.
      if (failedToken != null && current != null && current != failedToken) return true
      // Sem 401 real, só a renovação preventiva gasta o refresh token.
      if (failedToken == null && !tokenExpiringSoon()) return true
      return refreshSessionLocked(url, anon)
    }
  }

  private fun refreshSessionLocked(url: String, anon: String): Boolean {
    // Enquanto o JS está vivo, ele é o ÚNICO dono da sessão: os dois lados
    // rotacionam refresh tokens de uso único e um perderia a corrida.
    if (HeartbeatPrefs.jsAliveRecently(this)) {
      Log.i(TAG, "refresh skipped - JS owns session")
      return false
    }
    val rawSession = HeartbeatPrefs.getSession(this) ?: return false
    val refresh = try {
      JSONObject(rawSession).optString("refresh_token")
    } catch (t: Throwable) {
      ""
    }
    if (refresh.isEmpty()) return false
    val body = JSONObject().put("refresh_token", refresh).toString()
      .toRequestBody("application/json".toMediaType())
    val req = Request.Builder()
      .url("$url/auth/v1/token?grant_type=refresh_token")
      .header("apikey", anon)
      .header("x-mai-client", "native")
      .post(body)
      .build()
    http.newCall(req).execute().use { resp ->
      val txt = resp.body?.string() ?: ""
      if (resp.isSuccessful) {
        val obj = JSONObject(txt)
        if (!obj.has("expires_at") && obj.has("expires_in")) {
          // When only expires_in is given, an absolute time is derived. Example: now at 1000s plus
          // expires_in 3600 gives expires_at 4600.
          obj.put("expires_at", (System.currentTimeMillis() / 1000) + obj.optLong("expires_in"))
        }
        // Serializa com os outros escritores da sessão em HeartbeatPrefs.
        synchronized(HeartbeatPrefs) {
          // Nunca sobrescreve uma sessão mais nova capturada enquanto a HTTP de
          // refresh esteve em voo.
          val latestRaw = HeartbeatPrefs.getSession(this)
          val latestRefresh = try {
            JSONObject(latestRaw ?: "{}").optString("refresh_token")
          } catch (t: Throwable) {
            ""
          }
          // The stored session is replaced only if it still holds the refresh token this request
          // spent. If another writer saved a different session while the request was in flight,
          // that newer session is kept and this response is dropped.
          if (latestRefresh == refresh) HeartbeatPrefs.setSession(this, obj.toString())
        }
        Log.i(TAG, "session refreshed natively")
        return true
      }
      Log.w(TAG, "refresh failed http=${resp.code}")
      // Falha após um refresh concorrente significa que outro motor já salvou a
      // rotação nova. Matar a sessão aqui destruiria a renovação vencedora.
      val latestRaw = HeartbeatPrefs.getSession(this)
      val latestRefresh = try {
        JSONObject(latestRaw ?: "{}").optString("refresh_token")
      } catch (t: Throwable) {
        ""
      }
      // A non-empty stored refresh token that differs from the one sent means another refresh
      // already won the rotation. This counts as success so the caller retries with the stored
      // token.
      if (latestRefresh.isNotEmpty() && latestRefresh != refresh) return true
      // 400/401 = refresh token REJEITADO pelo servidor: tentar de novo não
      // adianta, então limpa a sessão morta.
      if (resp.code == 400 || resp.code == 401) {
        Log.w(TAG, "refresh token rejected — clearing native session")
        HeartbeatPrefs.setSession(this, null)
      }
      return false
    }
  }

  private fun tokenExpiringSoon(): Boolean {
    val raw = HeartbeatPrefs.getSession(this) ?: return true
    val expSec = try {
      JSONObject(raw).optLong("expires_at", 0)
    } catch (t: Throwable) {
      0L
    }
    // expires_at is in seconds. A missing or unparsable value becomes 0 and so always counts as
    // expiring. Example: 100s left gives 100000 < 120000, which is true.
    return (expSec * 1000L) - System.currentTimeMillis() < 120_000L
  }

  /**
   * Returns the HTTP code, plus synthetic codes: 401 when no access token is stored, 440 when the
   * session was taken by another device, and 404 when no driver row matched.
   */
  private fun patchLocation(url: String, anon: String, userId: String, lat: Double, lng: Double): Int {
    val t = accessToken() ?: return 401
    val body = JSONObject()
      .put("current_latitude", lat)
      .put("current_longitude", lng)
      .put("location_updated_at", iso(System.currentTimeMillis()))
      .toString()
      .toRequestBody("application/json".toMediaType())
    // return=representation with select=status makes the server return the updated rows. An empty
    // array means the filter on user_id matched nothing.
    val req = Request.Builder()
      .url("$url/rest/v1/drivers?user_id=eq.$userId&select=status")
      .header("apikey", anon)
      .header("Authorization", "Bearer $t")
      .header("Prefer", "return=representation")
      .patch(body)
      .build()
    http.newCall(req).execute().use { resp ->
      val txt = resp.body?.string() ?: ""
      if (!resp.isSuccessful) {
        // Sessão substituída por outro aparelho: limpa a sessão e devolve 440.
        if (txt.contains("SESSAO_ENCERRADA_OUTRO_APARELHO")) {
          Log.w(TAG, "session taken over — clearing native session")
          HeartbeatPrefs.setSession(this, null)
          return 440
        }
        return resp.code
      }
      // Array vazio = nenhuma linha atualizada → 404. Senão guarda o status
      // atual lido do servidor.
      val rows = try {
        JSONArray(txt)
      } catch (t: Throwable) {
        JSONArray()
      }
      if (rows.length() == 0) return 404
      val newStatus = rows.getJSONObject(0).optString("status")
      // The cached status drives every IN_RIDE check in this service.
      HeartbeatPrefs.prefs(this).edit().putString("last_status", newStatus).apply()
      return 200
    }
  }

  private fun logHealth(
    url: String,
    anon: String,
    driverId: String,
    ok: Boolean,
    msg: String,
    errorType: String? = null,
    maxLen: Int = 200
  ): Boolean {
    // Devolve true SÓ quando o servidor confirmou. O chamador usa isso para
    // reter o backlog de gaps na fila até o INSERT funcionar.
    return try {
      val t = accessToken() ?: return false
      val p = HeartbeatPrefs.prefs(this)
      val body = JSONObject()
        .put("driver_id", driverId)
        .put("cycle_id", java.util.UUID.randomUUID().toString())
        .put("event_type", if (ok) "BROADCAST_SUCCESS" else "BROADCAST_ERROR")
        .put("error_message", msg.take(maxLen))
        .put("error_type", errorType ?: JSONObject.NULL)
        .put("app_state", "native")
        .put("app_version", p.getString("app_version", "?"))
        .toString()
        .toRequestBody("application/json".toMediaType())
      val req = Request.Builder()
        .url("$url/rest/v1/driver_location_health")
        .header("apikey", anon)
        .header("Authorization", "Bearer $t")
        .header("Prefer", "return=minimal")
        .post(body)
        .build()
      http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) Log.w(TAG, "health log http=${resp.code}")
        resp.isSuccessful
      }
    } catch (t: Throwable) {
      Log.w(TAG, "health log failed: ${t.message}")
      false
    }
  }

  // ---- auto-cura de rede ----

  private fun hasValidatedNet(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  }

  private fun gpsEnabled(): Boolean {
    return try {
      val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
      else lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (t: Throwable) {
      // If the check throws, GPS is assumed on, so the gap reason becomes no_fix.
      true
    }
  }

  private fun ensureNetCallback() {
    if (netCb != null) return
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
        // A validated network re-ticks only when a backlog is waiting.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && queueSize() > 0) {
          Log.i(TAG, "network back - flushing gap queue")
          runTick()
        }
      }
    }
    try {
      cm.registerDefaultNetworkCallback(cb)
      netCb = cb
    } catch (t: Throwable) {
      Log.w(TAG, "net callback failed: ${t.message}")
    }
  }

  private fun queueSize(): Int = synchronized(queueLock) {
    try {
      JSONArray(HeartbeatPrefs.prefs(this).getString("gap_queue", "[]")).length()
    } catch (t: Throwable) {
      0
    }
  }

  private fun enqueue(loc: Location?, reason: String) {
    synchronized(queueLock) {
      val p = HeartbeatPrefs.prefs(this)
      val arr = try {
        JSONArray(p.getString("gap_queue", "[]"))
      } catch (t: Throwable) {
        JSONArray()
      }
      val entry = JSONObject()
        .put("reason", reason)
        .put("ts", System.currentTimeMillis())
      if (loc != null) {
        entry.put("lat", loc.latitude).put("lng", loc.longitude)
          .put("acc", loc.accuracy.toDouble()).put("speed", loc.speed.toDouble())
          .put("heading", loc.bearing.toDouble()).put("fix_ts", loc.time)
      }
      // Em corrida, marca a entrada com o id da corrida ativa.
      if (p.getString("last_status", null) == "IN_RIDE") {
        p.getString("active_ride_id", null)?.let { entry.put("ride_id", it) }
      }
      arr.put(entry)
      // Teto: 500 entradas (~8h a 1/min). Mantém as mais recentes.
      val trimmed = if (arr.length() > 500) {
        val out = JSONArray()
        for (i in (arr.length() - 500) until arr.length()) out.put(arr.get(i))
        out
      } else arr
      p.edit().putString("gap_queue", trimmed.toString()).apply()
      Log.w(TAG, "gap reason=$reason queued=${trimmed.length()}")
    }
  }

  private fun flushQueue(url: String, anon: String, driverId: String) {
    val arr = synchronized(queueLock) {
      try {
        JSONArray(HeartbeatPrefs.prefs(this).getString("gap_queue", "[]"))
      } catch (t: Throwable) {
        JSONArray()
      }
    }
    if (arr.length() == 0) return
    val first = arr.getJSONObject(0)
    val last = arr.getJSONObject(arr.length() - 1)
    // Motivo dominante + âncoras GPS (lat,lng,ts) do backlog.
    val reasons = LinkedHashMap<String, Int>()
    for (i in 0 until arr.length()) {
      val r = arr.getJSONObject(i).optString("reason")
      reasons[r] = (reasons[r] ?: 0) + 1
    }
    // LinkedHashMap keeps insertion order and maxByOrNull keeps the first maximum, so a tie goes
    // to the reason queued earliest.
    val topReason = reasons.maxByOrNull { it.value }?.key ?: "?"
    val rideId = (0 until arr.length())
      .map { arr.getJSONObject(it).optString("ride_id") }
      .firstOrNull { it.isNotEmpty() }
    val pts = (0 until arr.length())
      .map { arr.getJSONObject(it) }
      .filter { it.has("lat") }
      .joinToString(";") { "%.5f,%.5f,%d".format(Locale.US, it.getDouble("lat"), it.getDouble("lng"), it.getLong("ts") / 1000) }
    val msg = buildString {
      append("NATIVE_GAP reason=$topReason")
      append(" from=${iso(first.getLong("ts"))} to=${iso(last.getLong("ts"))}")
      append(" queued=${arr.length()}")
      append(" reasons=${reasons.entries.joinToString(",") { "${it.key}:${it.value}" }}")
      if (rideId != null) append(" ride=$rideId")
      append(" pts=$pts")
    }
    // Limpa só se o backlog entrou no servidor: senão espera o próximo tick.
    if (logHealth(url, anon, driverId, false, msg, topReason.substringBefore(' '), maxLen = 4000)) {
      synchronized(queueLock) {
        val p = HeartbeatPrefs.prefs(this)
        // Preserva entradas que chegaram durante o POST.
        val current = try {
          JSONArray(p.getString("gap_queue", "[]"))
        } catch (t: Throwable) {
          JSONArray()
        }
        val kept = JSONArray()
        // The first arr.length() entries are the ones just sent, and anything at a higher index
        // was enqueued during the POST. Example: a snapshot of 7 and a queue now holding 9 keeps
        // indices 7 and 8.
        for (i in arr.length() until current.length()) kept.put(current.get(i))
        p.edit().putString("gap_queue", kept.toString()).apply()
      }
      Log.i(TAG, "gap flushed: ${msg.take(160)}")
    }
  }

  private fun refreshActiveRide(url: String, anon: String, driverId: String, token: String) {
    // Mantém em prefs o id da corrida ativa, usado para marcar a fila de gaps.
    try {
      val req = Request.Builder()
        .url("$url/rest/v1/rides?select=id,dispatch_round&driver_id=eq.$driverId&status=in.(ACCEPTED,ARRIVED,STARTED,PAUSED)&order=created_at.desc&limit=1")
        .header("apikey", anon)
        .header("Authorization", "Bearer $token")
        .get()
        .build()
      http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return
        val arr = JSONArray(resp.body?.string() ?: "[]")
        val editor = HeartbeatPrefs.prefs(this).edit()
        if (arr.length() > 0) {
          editor.putString("active_ride_id", arr.getJSONObject(0).optString("id"))
        } else {
          editor.remove("active_ride_id")
        }
        editor.apply()
      }
    } catch (t: Throwable) {
      // Melhor esforço — próximo tick tenta de novo.
    }
  }

  // Em corrida, o poller dispara o tick no mínimo a cada 15s. runTick() já é
  // guardado por `ticking`, então não empilha.
  fun maybeRideTick() {
    // This runs only in a ride and at most every 15s. The ticking flag blocks overlap.
    if (HeartbeatPrefs.prefs(this)
        .getString("last_status", null) == "IN_RIDE" &&
        SystemClock.elapsedRealtime() - lastTickAt >= 15_000L
    ) runTick()
  }

  // Momento (elapsedRealtime) do último tick nativo.
  @Volatile private var lastTickAt = 0L

  private fun tick() {
    lastTickAt = SystemClock.elapsedRealtime()
    ensureNetCallback()
    val p = HeartbeatPrefs.prefs(this)
    // Without full config the tick ends silently and nothing is queued.
    val url = p.getString("url", null) ?: return
    val anon = p.getString("anon", null) ?: return
    val userId = p.getString("user_id", null) ?: return
    val driverId = p.getString("driver_id", null) ?: return
    val net = netDesc()
    val t0 = SystemClock.elapsedRealtime()

    val (loc, src) = freshLocation()
    if (loc != null) {
      lastFix = loc
      try { RideMeterStore.onLocation(this, loc) } catch (t: Throwable) {}
    }
    if (loc == null) {
      val why = if (!gpsEnabled()) "NO_GPS location_off" else "NO_GPS no_fix"
      Log.w(TAG, "no location ($net) $why")
      enqueue(null, why)
      // The gap is queued either way. The health row is only attempted with a validated network.
      if (hasValidatedNet()) {
        logHealth(url, anon, driverId, false, "NATIVE_HEARTBEAT_FAILED reason=$why $net", "NO_GPS")
      }
      return
    }

    // Without a validated network the fix is queued and nothing is sent.
    if (!hasValidatedNet()) {
      enqueue(loc, "NO_NETWORK")
      return
    }

    try {
      if (tokenExpiringSoon()) refreshSession(url, anon, null)
      // Um 401 renova a sessão e repete o PATCH na MESMA janela.
      val oldToken = accessToken()
      var code = patchLocation(url, anon, userId, loc.latitude, loc.longitude)
      // 440 = sessão substituída por outro aparelho. Refresh não resolve; o
      // motorista precisa reabrir o app neste aparelho.
      if (code == 440) {
        Log.w(TAG, "session taken over — stopping heartbeat")
        stopSelf()
        return
      }
      if (code == 401) {
        // oldToken was read before the PATCH, so refreshSession can tell whether another thread
        // already rotated the session.
        if (refreshSession(url, anon, oldToken)) {
          code = patchLocation(url, anon, userId, loc.latitude, loc.longitude)
        }
      }
      // 440 depois do refresh também para.
      if (code == 440) {
        Log.w(TAG, "session taken over after refresh — stopping heartbeat")
        stopSelf()
        return
      }
      // Still 401 after the refresh attempt means the session could not be renewed.
      if (code == 401) {
        Log.w(TAG, "auth failed")
        enqueue(loc, "AUTH_EXPIRED")
        logHealth(url, anon, driverId, false, "NATIVE_HEARTBEAT_FAILED reason=AUTH_EXPIRED $net", "AUTH_EXPIRED")
        return
      }
      val ms = SystemClock.elapsedRealtime() - t0
      val ageS = (System.currentTimeMillis() - loc.time) / 1000
      if (code == 200) {
        Log.i(TAG, "sent src=$src age=${ageS}s $net ${ms}ms")
        // The backlog is flushed only after a successful PATCH proves the connection works.
        flushQueue(url, anon, driverId)
        // Prova de vida: no máximo um health de sucesso a cada 55s.
        val okNow = SystemClock.elapsedRealtime()
        // 55s lets each tick at INTERVAL_MS log once, while the poller's 15s ride ticks add no
        // extra rows.
        if (okNow - lastHealthOkAt >= 55_000L) {
          lastHealthOkAt = okNow
          logHealth(
            url, anon, driverId, true,
            "NATIVE_HEARTBEAT src=$src age=${ageS}s acc=${loc.accuracy.toInt()} $net ${ms}ms"
          )
        }
        // Em corrida mantém o id da corrida ativa fresco; fora dela, limpa.
        if (p.getString("last_status", null) == "IN_RIDE") {
          accessToken()?.let { refreshActiveRide(url, anon, driverId, it) }
        } else {
          p.edit().remove("active_ride_id").apply()
        }
      } else {
        Log.w(TAG, "patch failed http=$code")
        enqueue(loc, "HTTP_ERROR $code")
        logHealth(url, anon, driverId, false, "NATIVE_HEARTBEAT_FAILED reason=HTTP_ERROR $code $net", "HTTP_ERROR")
      }
    } catch (e: SocketTimeoutException) {
      Log.w(TAG, "send timeout ($net)")
      enqueue(loc, "TIMEOUT")
    } catch (t: Throwable) {
      Log.w(TAG, "send failed: ${t.message} ($net)")
      enqueue(loc, "NO_NETWORK")
    }
  }

  // ---- poller de chamados + SOS (roda neste serviço) ----

  private fun ensurePoller() {
    val t = pollThread
    // Thread viva E com heartbeat recente: nada a fazer.
    if (t != null && t.isAlive &&
      SystemClock.elapsedRealtime() - lastPollAt < 60_000L) return
    // Thread existia mas não bate o heartbeat: está presa.
    if (t != null && t.isAlive) {
      Log.w(TAG, "ride poller stuck - restarting")
      t.interrupt()
    }
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    if (pollWl == null) {
      pollWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorteVel:ridepoll").apply {
        setReferenceCounted(false)
      }
    }
    // This is set before the thread starts, so another ensurePoller within 60s doesn't restart a
    // thread that hasn't finished its first lap.
    lastPollAt = SystemClock.elapsedRealtime()
    val t2 = Thread({
      Log.i(TAG, "ride poller started")
      while (!Thread.currentThread().isInterrupted && HeartbeatPrefs.isEnabled(this)) {
        try {
          // Wake lock de 10min, renovado a cada volta.
          pollWl?.acquire(10 * 60_000L)
        } catch (t3: Throwable) {
          // o acquire pode lançar; segue sem
        }
        lastPollAt = SystemClock.elapsedRealtime()
        try {
          pollRides()
        } catch (t: Throwable) {
          Log.w(TAG, "ride poll failed: ${t.message}")
        }
        try { maybeRideTick() } catch (t: Throwable) {}
        try { RideMeterStore.ensureListening(this) } catch (t: Throwable) {}
        // SOS pânico: a cada 3 voltas, polla alertas próximos e envia a
        // posição do próprio pânico aberto.
        if (sosLoop++ % 3 == 0L) {
          try { pollNearbySos() } catch (t: Throwable) { Log.w(TAG, "sos poll failed: ${t.message}") }
          try {
            pushOwnPanicLocation()
          } catch (t: Throwable) {
            Log.w(TAG, "panic loc failed: ${t.message}")
          }
        }
        // For 20s after a ride is seen without a live offer, the loop sleeps 1.5s instead of 5s.
        try { Thread.sleep(if (System.currentTimeMillis() < fastUntil) 1500L else 5000L) } catch (e: InterruptedException) { break }
      }
      Log.i(TAG, "ride poller stopped")
    }, "MaiRidePoller")
    pollThread = t2
    t2.start()
  }

  @Volatile private var fastUntil: Long = 0L

  /** Poll de chamados REQUESTED: toca o alarme nativo para cada oferta viva nova. */
  private fun pollRides() {
    val ctx: Context = this
    val p = HeartbeatPrefs.prefs(ctx)
    val url = p.getString("url", null) ?: return
    val anon = p.getString("anon", null) ?: return
    val driverId = p.getString("driver_id", null) ?: return
    if (tokenExpiringSoon()) refreshSession(url, anon, null)
    var token = accessToken() ?: return
    RideSound.refreshIfDue(ctx, http, url, anon, driverId, token)
    var res = fetchRequested(url, anon, driverId, token)
    if (res.first == 401) {
      // Sessão vencida: refresh + 1 novo fetch na mesma volta.
      if (refreshSession(url, anon, token)) {
        token = accessToken() ?: return
        res = fetchRequested(url, anon, driverId, token)
      }
    }
    val httpStatus = res.first
    val rideId = res.second
    pollCount++
    if (pollCount % 12 == 1L) Log.i(TAG, "ride poll #$pollCount http=$httpStatus ride=${rideId ?: "-"}")
    if (httpStatus != 200) return
    // 1) REQUESTED sumiu (respondeu, cancelou, expirou) → para o alarme
    if (RideAlarm.ringingRideId != null) {
      // A ringing ride that is no longer the current live offer is silenced.
      if (rideId != RideAlarm.ringingRideId) RideAlarm.cancel(ctx, "ride no longer REQUESTED")
      // Segurança: tocando há mais de 60s → para (evita toque infinito)
      else if (System.currentTimeMillis() - RideAlarm.ringingSince > 60_000L) RideAlarm.cancel(ctx, "timeout")
    }
    // 2) novo chamado → loop de alarme urgente.
    //
    // A chave é por oferta viva (attempt) ou, sem ela, pelo round: uma
    // reoferta da mesma corrida volta a tocar; a mesma oferta nunca repete.
    if (rideId == null || rideId == RideAlarm.ringingRideId) return
    // Example: ride "abc" with live attempt "x1" gives "abc#x1". With no attempt and round 2 it
    // gives "abc#r2", so a new attempt or round for the same ride rings again.
    val dispatchKey = rideId + "#" + (lastAttempt ?: ("r" + lastRound))
    if (!RideAlarm.alreadyRang(ctx, dispatchKey)) {
      // Já tocou esta corrida antes: é uma reoferta.
      if (RideAlarm.alreadyRang(ctx, rideId) || RideAlarm.rangAnyRound(ctx, rideId)) {
        NativeLog.log(ctx, "CALL_REOFFER_OPEN", "ride=$rideId round=$lastRound attempt=${lastAttempt ?: "-"}")
      }
      // The key is recorded before ringing, so a later lap seeing the same offer finds it already
      // rung and never shows it twice.
      RideAlarm.markRang(ctx, dispatchKey) // anuncia ANTES de tocar: evita duplo ring
      RideAlarm.resetLaunch() // novo chamado → voltar a abrir sozinho
      // Com o app à frente, o JS cuida da oferta.
      if (RideAlarm.userIsLookingAtApp(ctx)) {
        Log.i(TAG, "new ride $rideId - app in front, JS handles")
      } else {
        Log.i(TAG, "new ride $rideId - ringing")
        RideAlarm.show(ctx, rideId)
      }
    }
  }

  /** Último chamado REQUESTED do motorista; só devolve o id quando há oferta viva. */
  private fun fetchRequested(url: String, anon: String, driverId: String, token: String): Pair<Int, String?> {
    val req = Request.Builder()
      .url("$url/rest/v1/rides?select=id,dispatch_round&driver_id=eq.$driverId&status=eq.REQUESTED&order=created_at.desc&limit=1")
      .header("apikey", anon)
      .header("Authorization", "Bearer $token")
      .get()
      .build()
    http.newCall(req).execute().use { resp ->
      val txt = resp.body?.string() ?: ""
      if (!resp.isSuccessful) return Pair(resp.code, null)
      val arr = try {
        JSONArray(txt)
      } catch (t: Throwable) {
        JSONArray()
      }
      if (arr.length() == 0) return Pair(200, null)
      val row = arr.getJSONObject(0)
      val rideId = row.optString("id").ifEmpty { null } ?: return Pair(200, null)
      // The round is updated even when no live offer exists, and it feeds the fallback dispatch
      // key.
      lastRound = row.optInt("dispatch_round", 0)
      val live = fetchLiveAttempt(url, anon, driverId, token, rideId)
      // An error from the attempts query is passed up as the poll's status, so pollRides returns
      // before touching the alarm.
      if (live.first != 200) return Pair(live.first, null)
      if (live.second == null) {
        // Sem oferta viva ainda: poll rápido pelos próximos 20s.
        fastUntil = System.currentTimeMillis() + 20_000L
        val waitKey = "$rideId#$lastRound"
        // The wait is logged once per ride and round, not on every fast lap.
        if (lastWaitKey != waitKey) {
          lastWaitKey = waitKey
          NativeLog.log(this, "CALL_REOFFER_WAIT", "ride=$rideId round=$lastRound")
        }
        return Pair(200, null)
      }
      lastAttempt = live.second
      return Pair(200, rideId)
    }
  }

  /** Tentativa de despacho PENDING e não expirada (3s de folga) para este motorista. */
  private fun fetchLiveAttempt(url: String, anon: String, driverId: String, token: String, rideId: String): Pair<Int, String?> {
    // Offers that expired up to 3s ago still count as live. Example: an offer_expires_at 2s in the
    // past is still returned.
    val since = Instant.ofEpochMilli(System.currentTimeMillis() - 3000L).toString()
    val req = Request.Builder()
      .url("$url/rest/v1/ride_dispatch_attempts?select=id&ride_id=eq.$rideId&driver_id=eq.$driverId&status=eq.PENDING&or=(offer_expires_at.is.null,offer_expires_at.gt.$since)&order=created_at.desc&limit=1")
      .header("apikey", anon)
      .header("Authorization", "Bearer $token")
      .get()
      .build()
    http.newCall(req).execute().use { resp ->
      val txt = resp.body?.string() ?: ""
      if (!resp.isSuccessful) return Pair(resp.code, null)
      val arr = try {
        JSONArray(txt)
      } catch (t: Throwable) {
        JSONArray()
      }
      if (arr.length() == 0) return Pair(200, null)
      return Pair(200, arr.getJSONObject(0).optString("id").ifEmpty { null })
    }
  }

  /** Chamada autenticada: usa o access token atual e, num 401, renova a
   * sessão e repete uma vez. Devolve (código HTTP, corpo). */
  private fun authedCall(url: String, anon: String, build: (String) -> Request): Pair<Int, String> {
    // With no stored token it returns a synthetic 401 with an empty body, and no refresh is tried.
    var t = accessToken() ?: return Pair(401, "")
    var r = authedCallRun(build, t)
    // At most one refresh and one retry per call.
    if (r.first == 401 && refreshSession(url, anon, t)) {
      t = accessToken() ?: return r
      r = authedCallRun(build, t)
    }
    return r
  }
  private fun authedCallRun(build: (String) -> Request, t: String): Pair<Int, String> {
    http.newCall(build(t)).execute().use { resp ->
      return Pair(resp.code, resp.body?.string() ?: "")
    }
  }

  /** Alertas de pânico abertos por perto: toca os novos e para os que saíram da lista. */
  private fun pollNearbySos() {
    val p = HeartbeatPrefs.prefs(this)
    val url = p.getString("url", null) ?: return
    val anon = p.getString("anon", null) ?: return
    val payload = JSONObject().put("p_radius_m", 3000).toString()
    val (code, txt) = authedCall(url, anon) { t ->
      Request.Builder()
        .url("$url/rest/v1/rpc/nearby_open_panic_alerts")
        .header("apikey", anon)
        .header("Authorization", "Bearer $t")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    }
    if (code != 200) return
    val arr = try {
      JSONArray(txt)
    } catch (t: Throwable) {
      return
    }
    // Já notificados (persistido para sobreviver a restart) e ativos na volta anterior.
    val seen = (p.getString("sos_seen", "") ?: "").split(',').filter { it.isNotEmpty() }.toMutableList()
    val active = (p.getString("sos_active", "") ?: "").split(',').filter { it.isNotEmpty() }.toMutableSet()
    val nowActive = LinkedHashSet<String>()
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      val id = o.optString("id").ifEmpty { null } ?: continue
      nowActive.add(id)
      if (!seen.contains(id)) {
        seen.add(id)
        // org.json's optString returns the text "null" for a JSON null, which is mapped to an
        // empty string.
        val name = o.optString("driver_name").takeIf { it != "null" } ?: ""
        val plate = o.optString("vehicle_plate").takeIf { it != "null" } ?: ""
        SosAlarm.show(this, id, name, plate, o.optDouble("distance_m", 0.0).toInt())
      }
    }
    // Alerts active on the previous lap but missing from this list get their alarm cancelled.
    for (id in active - nowActive) SosAlarm.cancel(this, id)
    p.edit()
      .putString("sos_seen", seen.takeLast(30).joinToString(","))
      .putString("sos_active", nowActive.joinToString(","))
      .apply()
  }

  /** Envia a posição atual para o pânico aberto do próprio usuário. */
  private fun pushOwnPanicLocation() {
    val p = HeartbeatPrefs.prefs(this)
    // Once a lookup has found an own open panic, positions keep being pushed outside rides until
    // it comes back resolved or absent.
    if (ownPanicId == null && p.getString("last_status", null) != "IN_RIDE") return
    val url = p.getString("url", null) ?: return
    val anon = p.getString("anon", null) ?: return
    val userId = p.getString("user_id", null) ?: return
    val (code, txt) = authedCall(url, anon) { t ->
      Request.Builder()
        .url("$url/rest/v1/panic_alerts?select=id&triggered_by_user=eq.$userId&status=eq.OPEN&order=created_at.desc&limit=1")
        .header("apikey", anon)
        .header("Authorization", "Bearer $t")
        .get()
        .build()
    }
    if (code != 200) return
    val arr = try {
      JSONArray(txt)
    } catch (t: Throwable) {
      JSONArray()
    }
    val panicId = if (arr.length() > 0) arr.getJSONObject(0).optString("id").ifEmpty { null } else null
    ownPanicId = panicId
    if (panicId == null) return
    // Usa o fix mais novo entre o último do tick e o lastLocation.
    var fix = lastFix
    try {
      val last = Tasks.await(LocationServices.getFusedLocationProviderClient(this).lastLocation, 3, TimeUnit.SECONDS)
      // The newer fix by fix time wins between the tick's last fix and the provider's
      // lastLocation.
      if (last != null && (fix == null || last.time > fix.time)) fix = last
    } catch (t: Throwable) {}
    if (fix == null) return
    val payload = JSONObject()
      .put("p_alert_id", panicId)
      .put("p_lat", fix.latitude)
      .put("p_lng", fix.longitude)
      .put("p_accuracy", fix.accuracy.toDouble())
      .toString()
    val (sent, body) = authedCall(url, anon) { t ->
      Request.Builder()
        .url("$url/rest/v1/rpc/panic_update_location")
        .header("apikey", anon)
        .header("Authorization", "Bearer $t")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    }
    // A resolved alert clears the id, so outside rides the lookup stops.
    if (sent == 200 && body.contains("RESOLVED")) ownPanicId = null
    Log.i(TAG, "panic location sent http=$sent")
  }

  companion object {
    const val TAG = "MaiHeartbeat"
    const val CHANNEL = "mai-drive-heartbeat"
    const val NOTIF_ID = 47120
    const val NOTIF_REFRESH_MS = 60_000L
    const val ACTION_START = "expo.modules.nativeheartbeat.START"
    const val ACTION_TICK = "expo.modules.nativeheartbeat.TICK"
    const val INTERVAL_MS = 60_000L
    const val POLL_MS = 5_000L

    // Serializa o refresh da sessão entre as threads do serviço.
    private val refreshLock = Any()

    private fun tickIntent(ctx: Context): PendingIntent {
      val i = Intent(ctx, HeartbeatService::class.java).setAction(ACTION_TICK)
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On API 26+ the alarm starts the service as a foreground service. The same request code
        // and action make cancelAlarm match this PendingIntent.
        PendingIntent.getForegroundService(ctx, 4712, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      } else {
        PendingIntent.getService(ctx, 4712, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      }
    }

    fun scheduleNext(ctx: Context) {
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val at = System.currentTimeMillis() + INTERVAL_MS
      val pi = tickIntent(ctx)
      // Exact alarms are used unless API 31+ denies the exact-alarm permission.
      val exact = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
      if (exact) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
      } else {
        // Sem permissão de alarme exato, cai para o inexato.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
      }
      Log.i(TAG, "next tick in ${INTERVAL_MS / 1000}s exact=$exact")
    }

    fun cancelAlarm(ctx: Context) {
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      am.cancel(tickIntent(ctx))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null
  override fun onDestroy() {
    // The poller stops first, so it can't ring again while alarms are being cancelled below.
    pollThread?.interrupt()
    pollThread = null
    try { if (pollWl?.isHeld == true) pollWl!!.release() } catch (t: Throwable) {}
    // Loga o estado do alarme de chamado antes de morrer.
    val ringing = RideAlarm.ringingRideId
    NativeLog.log(this, "HB_SERVICE_DESTROYED", "ringing=${ringing ?: "-"}")
    RideAlarm.cancel(this, "service destroyed")
    SosAlarm.stopSound()
    netCb?.let { cb ->
      try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(cb)
      } catch (t: Throwable) {}
    }
    netCb = null
    super.onDestroy()
  }
}
