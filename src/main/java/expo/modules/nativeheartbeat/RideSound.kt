package expo.modules.nativeheartbeat

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.tortevel.driver.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * O UNICO som do alarme de corrida (o canal da notificacao nao toca nada): toca em loop, no
 * stream de alarme, o som escolhido pelo motorista (ride_sound) ou `chamada`.
 */
object RideSound {
  private const val TAG = "MaiRideSound"
  private const val REFRESH_MS = 10 * 60_000L

  private var player: MediaPlayer? = null

  @Synchronized
  fun start(ctx: Context) {
    // Ja tocando: nao reinicia.
    if (player != null) return
    val chosen = HeartbeatPrefs.prefs(ctx).getString("ride_sound", null)
    val id = chosen?.let { ctx.resources.getIdentifier(it, "raw", ctx.packageName) }?.takeIf { it != 0 }
      ?: R.raw.chamada
    player = loop(ctx, id)
  }

  @Synchronized
  fun stop() {
    player?.let { runCatching { it.stop() }; it.release() }
    player = null
  }

  /** Toca o som cru [resId] do app em loop no stream de alarme; null se nao der. */
  fun loop(ctx: Context, resId: Int): MediaPlayer? = try {
    MediaPlayer().apply {
      setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/$resId"))
      isLooping = true
      prepare()
      start()
    }
  } catch (t: Throwable) {
    Log.w(TAG, "sound $resId failed: ${t.message}")
    null
  }

  /** No maximo a cada 10 min, le o som escolhido pelo motorista; uma falha mantem o anterior. */
  fun refreshIfDue(ctx: Context, http: OkHttpClient, url: String, anon: String, driverId: String, token: String) {
    val p = HeartbeatPrefs.prefs(ctx)
    val now = System.currentTimeMillis()
    if (now - p.getLong("ride_sound_at", 0L) < REFRESH_MS) return
    p.edit().putLong("ride_sound_at", now).apply()
    try {
      val req = Request.Builder()
        .url("$url/rest/v1/drivers?select=ride_sound&id=eq.$driverId")
        .header("apikey", anon)
        .header("Authorization", "Bearer $token")
        .get()
        .build()
      http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return
        val arr = JSONArray(resp.body?.string() ?: "[]")
        if (arr.length() == 0) return
        val sound = arr.getJSONObject(0).optString("ride_sound").takeIf { it.isNotEmpty() && it != "null" }
        val e = p.edit()
        if (sound == null) e.remove("ride_sound") else e.putString("ride_sound", sound)
        e.apply()
      }
    } catch (t: Throwable) {
      Log.w(TAG, "ride_sound refresh failed: ${t.message}")
    }
  }
}
