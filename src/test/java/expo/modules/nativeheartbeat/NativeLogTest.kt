/*
 * Tests `NativeLog` in three areas: the file log and its rotation, the uncaught-crash hook, and
 * the hook into the host's soft exceptions. Entries are tab-separated lines in `mai-native.log`
 * under `filesDir`; older text rotates to `mai-native.log.1`. Tests read the log through
 * `readNativeLog`, `readAndClear` or `RobolectricBase.nativeLog`. `RobolectricBase` resets
 * `NativeLog`'s static fields and the soft-exception listeners before each test, so every install
 * happens fresh.
 */
package expo.modules.nativeheartbeat

import android.content.Intent
import android.os.Looper
import android.os.Process
import com.facebook.react.bridge.ReactSoftExceptionLogger
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class NativeLogTest : RobolectricBase() {
  @Test
  fun rotatesPast100KbAndReadAndClearReturnsBothFilesInOrder() {
    val js = js()
    // Tabs and newlines in the message must become spaces, so "a\tb\nc" logs as "a b c" and each
    // entry stays one line.
    js.call("log", "FIRST", "a\tb\nc")
    // Forty entries of 3000 characters, about 120 KB, push the log past the 100 KB rotation point.
    repeat(40) { NativeLog.log(app, "FILL", "x".repeat(3000)) }
    js.call("log", "LAST", "z")
    assertTrue(File(app.filesDir, "mai-native.log.1").length() > 100_000)
    val text = js.call("readNativeLog") as String
    val lines = text.trimEnd('\n').split('\n')
    // The count is 1 FIRST + 40 FILL + 1 LAST = 42 lines. Reading both files oldest first must
    // lose none of them.
    assertEquals(42, lines.size)
    assertTrue(lines.first().endsWith("\tFIRST\ta b c"))
    assertTrue(lines.last().endsWith("\tLAST\tz"))
    // Reading clears both files, so a second read returns an empty string.
    assertFalse(File(app.filesDir, "mai-native.log").exists() || File(app.filesDir, "mai-native.log.1").exists())
    assertEquals("", js.call("readNativeLog"))
  }

  @Test
  fun anUncaughtCrashIsLogged() {
    // `init` must install the handler that logs a crashing thread's name and exception.
    NativeLog.init(app)
    val t = Thread({ throw IllegalStateException("boom") }, "crasher")
    t.start()
    t.join()
    assertTrue(NativeLog.readAndClear(app).contains("\tNATIVE_CRASH\tthread=crasher java.lang.IllegalStateException: boom"))
  }

  @Test
  fun theHostsSoftExceptionsAreLoggedAndAViewInsertionOneRestartsTheAppAtMostOnceIn2Minutes() {
    // A registered launcher activity gives the restart a target to launch.
    val main = mainScreen()
    // Starting the service is what installs the soft-exception hook, which logs `RN_SOFT_HOOK_OK`.
    services += Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
    assertTrue(nativeLog().contains("\tRN_SOFT_HOOK_OK\tinstalled"))

    // An ordinary soft exception is only logged and must not trigger recovery.
    ReactSoftExceptionLogger.logSoftException("Fabric", IllegalStateException("state update dropped"))
    assertTrue(nativeLog().contains("\tRN_SOFT_EXCEPTION\tcat=Fabric IllegalStateException: state update dropped"))
    assertFalse(nativeLog().contains("UI_RECOVER"))

    // The view-insertion message sits in the cause, not the top exception, so the hook must look
    // down the cause chain.
    ReactSoftExceptionLogger.logSoftException("ReactNative", RuntimeException("wrapped", IllegalStateException("The child already has a parent")))
    assertTrue(nativeLog().contains("\tUI_RECOVER_RESTART\tcat=ReactNative"))
    val looper = shadowOf(Looper.getMainLooper())
    // The restart is delayed by 400 ms. At 399 ms neither the launch nor the process kill has
    // happened; at 400 ms both have.
    looper.idleFor(Duration.ofMillis(399))
    assertNull(shadowOf(app).peekNextStartedActivity())
    assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    looper.idleFor(Duration.ofMillis(1))
    val launch = shadowOf(app).nextStartedActivity
    assertEquals(main, launch.component)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    assertEquals(flags, launch.flags and flags)
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))

    // A second view-insertion error right after the restart must be skipped as recent instead of
    // restarting again.
    ReactSoftExceptionLogger.logSoftException("ReactNative", IllegalStateException("addViewAt: index 3"))
    assertTrue(nativeLog().contains("\tUI_RECOVER_SKIP\tcat=ReactNative recent"))
  }
}
