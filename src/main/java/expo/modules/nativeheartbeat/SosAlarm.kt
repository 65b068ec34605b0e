/*
 * Shows SOS alerts from nearby drivers. Each alert gets its own notification, with the alert id as
 * tag and the shared NOTIF_ID, so showing the same id again replaces that notification. One
 * looping `sos` MediaPlayer serves all alerts. The first show starts it, and it stops when cancel
 * finds no notification with NOTIF_ID left or when stopSound is called. All three methods
 * synchronize on the object, so checking and setting the player cannot race.
 */
package expo.modules.nativeheartbeat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import com.tortevel.driver.R

/**
 * Alerta de SOS (panico) de um motorista por perto: uma notificacao por alerta (tag = id do
 * alerta) e o som `sos` em loop enquanto houver alguma.
 */
object SosAlarm {
  const val CHANNEL = "mai-drive-sos"
  /**
   * cancel's check matches any active notification with this id, whatever its tag.
   */
  const val NOTIF_ID = 47122

  private var player: MediaPlayer? = null

  @Synchronized
  fun show(ctx: Context, id: String, name: String, plate: String, distanceM: Int) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created once. On API 26+ its sound and importance are fixed after creation,
    // which is why the sound is cleared here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      val ch = NotificationChannel(CHANNEL, "SOS de motoristas", NotificationManager.IMPORTANCE_HIGH)
      // O som vem do loop abaixo, nao do canal.
      ch.setSound(null, null)
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      nm.createNotificationChannel(ch)
    }
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    // Null when there is no launch intent, and then a tap does nothing. All alerts use request
    // code 4714 with the same intent, so they share one PendingIntent.
    val pi = launch?.let { PendingIntent.getActivity(ctx, 4714, it, PendingIntent.FLAG_IMMUTABLE) }
    // For example, "Bruno", "BRU4C56" and 420 give "Bruno • BRU4C56 • a 420 m"; with a blank name
    // the result is "BRU4C56 • a 420 m".
    val text = listOf(name, plate, "a $distanceM m").filter { it.isNotBlank() }.joinToString(" • ")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(ctx)
    }
    val notif = builder
      .setContentTitle("SOS: motorista em perigo perto de você")
      .setContentText(text)
      .setSmallIcon(ctx.applicationInfo.icon)
      .setCategory(Notification.CATEGORY_ALARM)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setColor(Color.parseColor("#B91C1C"))
      .setAutoCancel(true)
      .setContentIntent(pi)
      .build()
    nm.notify(id, NOTIF_ID, notif)
    // RideSound.loop returns null on failure, so the next show tries again.
    if (player == null) player = RideSound.loop(ctx, R.raw.sos)
    NativeLog.log(ctx, "SOS_ALERT", "id=$id dist=$distanceM")
  }

  @Synchronized
  fun cancel(ctx: Context, id: String) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The notification is cancelled before the check below, so the alert being removed is not
    // counted.
    nm.cancel(id, NOTIF_ID)
    // Sem nenhum alerta na tela, para o som.
    if (nm.activeNotifications.none { it.id == NOTIF_ID }) stopSound()
  }

  @Synchronized
  fun stopSound() {
    // stop may throw in some player states, so it is wrapped, and release always runs.
    player?.let { runCatching { it.stop() }; it.release() }
    player = null
  }
}
