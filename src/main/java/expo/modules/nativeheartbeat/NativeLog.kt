/*
 * Writes timestamped, tagged one-line entries to an app-private log file that rolls over into one
 * older file, and routes uncaught crashes and React Native soft exceptions into that log. Until
 * init or a log call with a non-null context sets the directory, log(null, ...) writes nothing.
 * init also installs the crash handler and the soft-exception listener, each at most once. Writes
 * and readAndClear synchronize on this object, so a drain never interleaves with an append. Some
 * soft exceptions trigger a delayed process restart, rate-limited through a timestamp in shared
 * preferences.
 */
package expo.modules.nativeheartbeat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeLog {
  /**
   * Size in bytes. Once the live file is larger than this, the next write first moves it to the .1
   * file, replacing any older one.
   */
  private const val MAX = 100_000L
  @Volatile private var dir: File? = null
  @Volatile private var app: Context? = null
  @Volatile private var crashInstalled = false
  @Volatile private var softInstalled = false
  /**
   * Shared formatter instance. It is used only inside the synchronized log, so calls to it never
   * overlap.
   */
  private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  fun init(ctx: Context) {
    // The first value stored wins, and later init calls don't replace it.
    if (dir == null) dir = ctx.applicationContext.filesDir
    if (app == null) app = ctx.applicationContext
    // Each installer checks its own flag, so repeated init calls register no second handler or
    // listener.
    installCrashHandler()
    installSoftExceptionHook()
  }

  // RN reports non-fatal exceptions through ReactSoftExceptionLogger instead of rethrowing, so
  // they never reach the uncaught exception handler. Hooking the logger writes them to
  // mai-native.log, and for the view-insertion / host-exception categories it forces a clean
  // process restart. Other categories are logged only.
  private fun installSoftExceptionHook() {
    if (softInstalled) return
    // The flag is set before the attempt, so a failed install is not retried on a later init.
    softInstalled = true
    try {
      val loggerCls = Class.forName("com.facebook.react.bridge.ReactSoftExceptionLogger")
      val listenerCls = Class.forName("com.facebook.react.bridge.ReactSoftExceptionLogger\$ReactSoftExceptionListener")
      // Without an INSTANCE field the receiver stays null, which Method.invoke accepts only for a
      // static addListener.
      val instance = try { loggerCls.getField("INSTANCE").get(null) } catch (_: Throwable) { null }
      // A dynamic proxy routes every interface call through this handler, including the Object
      // methods. hashCode must therefore return a value, not null.
      val proxy = Proxy.newProxyInstance(listenerCls.classLoader, arrayOf(listenerCls)) { _, method, args ->
        when (method.name) {
          "logSoftException" -> {
            val category = args?.getOrNull(0)?.toString() ?: "?"
            val t = args?.getOrNull(1) as? Throwable
            if (t != null) {
              // The cause's message is appended so the matches below see both. For example,
              // message "x" with no cause gives "x | ".
              val msg = ((t.message ?: "") + " | " + (t.cause?.message ?: ""))
              log(null, "RN_SOFT_EXCEPTION", "cat=$category ${t.javaClass.simpleName}: ${msg.take(400)} | ${Log.getStackTraceString(t).take(1500)}")
              if (msg.contains("addViewAt") || msg.contains("failed to insert view") ||
                  msg.contains("already has a parent") || msg.contains("handleHostException")) {
                recoverUi(category)
              }
            }
            null
          }
          "hashCode" -> System.identityHashCode(NativeLog)
          "equals" -> args?.getOrNull(0) === NativeLog
          "toString" -> "MaiSoftExceptionListener"
          else -> null
        }
      }
      // Any failure in the class, field or method lookups above lands in the catch and is logged
      // instead of thrown.
      loggerCls.getMethod("addListener", listenerCls).invoke(instance, proxy)
      log(null, "RN_SOFT_HOOK_OK", "installed")
    } catch (t: Throwable) {
      log(null, "RN_SOFT_HOOK_FAIL", t.toString())
    }
  }

  // Cold process restart: relaunches with the launch intent but clears the old task so it
  // doesn't stack onto the crashed one.
  private fun recoverUi(category: String) {
    // Without a stored context (init never ran), no restart happens.
    val ctx = app ?: return
    val prefs = ctx.getSharedPreferences("mai_native_log", Context.MODE_PRIVATE)
    val last = prefs.getLong("last_ui_recover", 0L)
    val now = System.currentTimeMillis()
    // 2-minute cooldown so repeated soft exceptions can't cause a restart loop.
    if (now - last < 120_000L) { log(null, "UI_RECOVER_SKIP", "cat=$category recent"); return }
    // commit writes synchronously, so the timestamp is persisted before the process is killed 400
    // ms later.
    prefs.edit().putLong("last_ui_recover", now).commit()
    log(null, "UI_RECOVER_RESTART", "cat=$category")
    Handler(Looper.getMainLooper()).postDelayed({
      try {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        if (launch != null) ctx.startActivity(launch)
      } catch (t: Throwable) {
        log(null, "UI_RECOVER_FAIL", t.toString())
      }
      // The process is killed even when no launch intent was found or the start failed.
      android.os.Process.killProcess(android.os.Process.myPid())
    }, 400L)
  }

  @Synchronized
  fun log(ctx: Context?, tag: String, msg: String) {
    try {
      // A caller's context can supply the directory when init hasn't run.
      if (ctx != null && dir == null) dir = ctx.applicationContext.filesDir
      val d = dir ?: return
      val f = File(d, "mai-native.log")
      if (f.length() > MAX) {
        val old = File(d, "mai-native.log.1")
        old.delete(); f.renameTo(old)
      }
      // Tabs and newlines are replaced so each entry stays one line of three tab-separated fields:
      // time, tag, message.
      val clean = msg.replace('\n', ' ').replace('\t', ' ').take(3000)
      // Mirror ride-lifecycle lines to logcat so `adb logcat -s TORTEVEL` shows them directly.
      if (tag.startsWith("RIDE_")) Log.i("TORTEVEL", "$tag $clean")
      f.appendText("${fmt.format(Date())}\t$tag\t$clean\n")
    } catch (t: Throwable) {
      // Write failures go only to logcat and never reach the caller.
      Log.w("MaiNativeLog", "write failed: ${t.message}")
    }
  }

  @Synchronized
  fun readAndClear(ctx: Context): String {
    // Reads from the given context's files directory, not from the stored one.
    val d = ctx.applicationContext.filesDir
    // The older file comes first, so the combined text is in time order.
    val files = listOf(File(d, "mai-native.log.1"), File(d, "mai-native.log"))
    val sb = StringBuilder()
    for (f in files) {
      // Each file is deleted only after a successful read. A failed read leaves it in place.
      try { if (f.exists()) { sb.append(f.readText()); f.delete() } } catch (_: Throwable) {}
    }
    return sb.toString()
  }

  private fun installCrashHandler() {
    if (crashInstalled) return
    crashInstalled = true
    // The earlier handler is kept and called afterwards, so the existing crash handling still
    // runs.
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
        log(null, "NATIVE_CRASH", "thread=${t.name} ${e.javaClass.name}: ${e.message} | ${Log.getStackTraceString(e).take(2500)}")
      } catch (_: Throwable) {}
      prev?.uncaughtException(t, e)
    }
  }
}
