/*
 * Shows the new-ride alarm and keeps its state in process-wide volatile fields. show creates the
 * notification channel if needed, records the ringing ride, posts an insistent full-screen
 * notification, starts the one RideSound alarm, briefly wakes the screen and tries to open the
 * ride deep link directly. cancel clears the ringing ride, stops the sound and removes the
 * notification, while dismissUi and hideNotification only remove the notification. claimLaunch is
 * a 60-second gate, shared with RideAlarmActivity, that stops the same ride from being opened
 * twice. markRang, alreadyRang and rangAnyRound keep a comma-separated list of rung rides under
 * the "rang_rides" key in HeartbeatPrefs.
 */
package expo.modules.nativeheartbeat

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Notificacao full-screen de nova corrida + estado do alarme.
 *
 * O canal NAO toca som proprio (setSound(null, null)); um unico [RideSound] toca o alarme.
 */
object RideAlarm {
  /**
   * ensureChannel returns early when this id already exists, so changes to the channel's sound,
   * vibration or DND settings below reach only devices that do not have it yet.
   */
  const val CHANNEL = "mai-drive-ride-alarm-v2"
  const val NOTIF_ID = 47121
  const val EXTRA_RIDE = "rideId"
  const val TAG = "MaiRideAlarm"

  /** Tempo maximo da notificacao do alarme. */
  const val TIMEOUT_MS = 60_000L

  /** Corrida para a qual o alarme esta tocando agora (null = silencioso). */
  @Volatile var ringingRideId: String? = null
  /**
   * Set by show and never reset by cancel, so it keeps the start time of the last alarm.
   */
  @Volatile var ringingSince: Long = 0L

  /** App em primeiro plano. */
  @Volatile var appForeground: Boolean = false

  @Volatile var lastLaunchRide: String? = null
  @Volatile var lastLaunchAt: Long = 0L

  /**
   * Channels exist only from API 26, so older versions return at once and rely on setVibrate in
   * show.
   */
  private fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Deleting the older channel id is tried on every call, and any failure is ignored.
    runCatching { mgr.deleteNotificationChannel("mai-drive-ride-alarm-v1") }
    if (mgr.getNotificationChannel(CHANNEL) != null) return
    val ch = NotificationChannel(
      CHANNEL,
      "Chamadas de corrida",
      NotificationManager.IMPORTANCE_HIGH,
    )
    ch.description = "Toca e acende a tela quando chega uma corrida"
    // A null sound keeps the channel silent, so RideSound is the only audio.
    ch.setSound(null, null)
    ch.enableVibration(true)
    ch.vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
    ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    ch.setBypassDnd(true)
    mgr.createNotificationChannel(ch)
  }

  /**
   * Before Android 14 this returns true without a check. From Android 14 it asks
   * NotificationManager. show uses the result only for logging.
   */
  fun canUseFullScreenIntent(ctx: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return mgr.canUseFullScreenIntent()
  }

  /**
   * Returns true once a settings screen has started. It tries the full-screen-intent permission
   * page for this package first, then the app's notification settings if that throws. Below API
   * 34, or when both attempts throw, it returns false.
   */
  fun openFullScreenIntentSettings(ctx: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    try {
      ctx.startActivity(
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.parse("package:${ctx.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      return true
    } catch (_: Throwable) {
      return try {
        ctx.startActivity(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Dedupe de abertura direta de flows do motorista.
   */
  @Synchronized
  fun claimLaunch(ctx: Context, rideId: String, source: String): Boolean {
    // Example: ride "A" is claimed at t=0, and a claim for "A" at t=59,999 is refused. A claim at
    // t=60,000, or for another ride, is granted and restarts the window. Only one ride is
    // remembered, so the sequence A, B, A is granted every time.
    val now = System.currentTimeMillis()
    if (lastLaunchRide == rideId && now - lastLaunchAt < 60_000L) {
      NativeLog.log(ctx, "CALL_LAUNCH_SKIP", "ride=$rideId source=$source")
      return false
    }
    lastLaunchRide = rideId
    lastLaunchAt = now
    NativeLog.log(ctx, "CALL_LAUNCH", "ride=$rideId source=$source")
    return true
  }

  /** Remove a notificacao do alarme, ignorando falhas. */
  fun hideNotification(ctx: Context) {
    try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(NOTIF_ID)
    } catch (_: Throwable) {
    }
  }

  /**
   * Order matters: the state is set first, the sound starts before notify, and the direct start
   * comes after the wake lock. The ringing state and the sound therefore stay in place even if
   * posting the notification fails.
   */
  fun show(ctx: Context, rideId: String) {
    ensureChannel(ctx)
    ringingRideId = rideId
    ringingSince = System.currentTimeMillis()

    val deepLink = "tortevel://chamada/$rideId"
    // NO_USER_ACTION stops the foreground activity from getting onUserLeaveHint. SINGLE_TOP reuses
    // the target if it is already on top.
    val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
      .setPackage(ctx.packageName)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NO_USER_ACTION,
      )

    // IMMUTABLE sets the mutability flag that Android 12 and later require. The same intent is
    // used as both the content intent and the full-screen intent.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingOpen = PendingIntent.getActivity(ctx, 4713, openIntent, flags)

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(ctx)
    }
    builder
      .setContentTitle("Nova corrida chegando!")
      .setContentText("Toque para ver a chamada")
      .setSmallIcon(ctx.applicationInfo.icon)
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(true)
      .setContentIntent(pendingOpen)
      .setFullScreenIntent(pendingOpen, true)
      .setColor(Color.parseColor("#F5B400"))
    // Auto-timeout is available only from API 26. On older versions the notification stays until
    // cancel or hideNotification runs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setTimeoutAfter(TIMEOUT_MS)
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION") builder.setVibrate(longArrayOf(0, 800, 600, 800))
    }
    val notification = builder.build()
    // FLAG_INSISTENT repeats the notification's alert until it is cancelled or the shade is
    // opened.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    // Toca o alarme unico.
    RideSound.start(ctx)

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    try {
      nm.notify(NOTIF_ID, notification)
    } catch (t: Throwable) {
      Log.e(TAG, "notify failed", t)
    }
    try {
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      @Suppress("DEPRECATION")
      val wl = pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
          PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "TorteVel:ridewake",
      )
      // The lock is not reference-counted and has a 10,000 ms timeout, so it releases itself and
      // repeated show calls do not stack holds.
      wl.setReferenceCounted(false)
      wl.acquire(10_000)
    } catch (t: Throwable) {
      Log.w(TAG, "screen wake failed: ${t.message}")
    }
    // This claim uses up the 60-second window, so RideAlarmActivity's own claim for the same ride
    // is refused soon after.
    if (claimLaunch(ctx, rideId, "native_direct")) {
      try {
        ctx.startActivity(openIntent)
      } catch (t: Throwable) {
        Log.w(TAG, "direct start blocked: ${t.message}")
      }
    }
    Log.i(TAG, "ringing ride=$rideId fsi=${canUseFullScreenIntent(ctx)}")
    NativeLog.log(ctx, "ALARM_START", "ride=$rideId fsi=${canUseFullScreenIntent(ctx)}")
  }

  /** Fecha a notificacao SEM reciclar o `ringingRideId` nem parar o som. */
  fun dismissUi(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    runCatching { nm.cancel(NOTIF_ID) }
  }

  fun cancel(ctx: Context, why: String) {
    // Does nothing when no ride is ringing, so repeated cancels do not log or stop the sound
    // again. In that case the notification is not removed either.
    if (ringingRideId == null) return
    Log.i(TAG, "stop ringing ride=$ringingRideId why=$why")
    NativeLog.log(ctx, "ALARM_STOP", "ride=$ringingRideId why=$why")
    ringingRideId = null
    RideSound.stop()
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    runCatching { nm.cancel(NOTIF_ID) }
  }

  /**
   * Ja houve alerta para esta corrida?
   *
   * @param rideId id da corrida.
   */
  fun alreadyRang(ctx: Context, rideId: String): Boolean {
    val prefs = HeartbeatPrefs.prefs(ctx)
    val csv = prefs.getString("rang_rides", "") ?: ""
    // Exact match on whole entries: "42" does not match a stored "42#1".
    return csv.split(',').contains(rideId)
  }

  /**
   * Ja houve alerta em QUALQUER rodada (chave composta "rideId#round") para este
   * rideId base.
   */
  fun rangAnyRound(ctx: Context, rideId: String): Boolean {
    val prefs = HeartbeatPrefs.prefs(ctx)
    val csv = prefs.getString("rang_rides", "") ?: ""
    val items = csv.split(',')
    if (items.isEmpty()) return false
    // Prefix match: for "42", "42#1" matches, but "421#1" does not.
    for (item in items) if (item.startsWith("$rideId#")) return true
    return false
  }

  /** Reseta a memoria em-RAM de "ja abriu para esta corrida". */
  fun resetLaunch() {
    lastLaunchRide = null
    lastLaunchAt = 0L
  }

  /** Registra que o alerta ja tocou para esta corrida (guarda as ultimas entradas). */
  fun markRang(ctx: Context, rideId: String) {
    val prefs = HeartbeatPrefs.prefs(ctx)
    val csv = prefs.getString("rang_rides", "") ?: ""
    // Removing the id and then appending it moves it to the end. takeLast(30) plus the new id caps
    // the list at 31 entries, and the oldest are dropped first.
    val items = csv.split(',').filter { it.isNotEmpty() && it != rideId }
    val keep = items.takeLast(30).plus(rideId)
    prefs.edit().putString("rang_rides", keep.joinToString(",")).apply()
  }

  /**
   * O usuario esta olhando para o app agora?
   * Exige app em primeiro plano, tela ligada e sem bloqueio.
   *
   * @param ctx contexto.
   */
  fun userIsLookingAtApp(ctx: Context): Boolean {
    // Returns before querying any system service when the app is in the background.
    if (!appForeground) return false
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    return pm.isInteractive && !km.isKeyguardLocked
  }
}
