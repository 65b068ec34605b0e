package expo.modules.nativeheartbeat

import android.content.Context
import android.content.SharedPreferences

object HeartbeatPrefs {

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("mai_native_heartbeat", Context.MODE_PRIVATE)

    fun saveConfig(
        ctx: Context,
        url: String,
        anonKey: String,
        userId: String,
        driverId: String,
        appVersion: String
    ) {
        // Saving the config also enables the heartbeat. commit writes synchronously, so the values
        // are stored before this returns.
        prefs(ctx).edit()
            .putString("url", url)
            .putString("anon", anonKey)
            .putString("user_id", userId)
            .putString("driver_id", driverId)
            .putString("app_version", appVersion)
            .putBoolean("enabled", true)
            .commit()
    }

    fun setEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", v).commit()
    }

    fun isEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enabled", false)

    /** Marca "JS vivo" agora. */
    fun markJsAlive(ctx: Context) {
        // apply writes in the background, so frequent marks don't block the caller.
        prefs(ctx).edit().putLong("js_alive_at", System.currentTimeMillis()).apply()
    }

    /** True se o JS marcou vivo nos últimos windowMs. */
    fun jsAliveRecently(ctx: Context, windowMs: Long = 90_000): Boolean {
        val last = prefs(ctx).getLong("js_alive_at", 0)
        // With no mark stored, last is 0, so this returns false; a mark 60_000 ms old passes the
        // default 90_000 window.
        return (System.currentTimeMillis() - last) < windowMs
    }

    // ----- Persistência da sessão -----

    /** Lê o JSON da sessão atual; null se não houver. */
    @Synchronized
    fun getSession(ctx: Context): String? =
        prefs(ctx).getString("session", null)

    /** Grava (ou remove, se null) o JSON da sessão atual. */
    @Synchronized
    fun setSession(ctx: Context, json: String?) {
        val e = prefs(ctx).edit()
        // Null removes the key, so getSession then returns null.
        if (json == null) e.remove("session") else e.putString("session", json)
        e.commit()
    }
}
