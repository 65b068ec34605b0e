package expo.modules.nativeheartbeat

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeLogTest : RobolectricBase() {
  @Test
  fun rotatesPast100KbAndReadAndClearReturnsBothFilesInOrder() {
    val js = js()
    js.call("log", "FIRST", "a\tb\nc")
    repeat(40) { NativeLog.log(app, "FILL", "x".repeat(3000)) }
    js.call("log", "LAST", "z")
    assertTrue(File(app.filesDir, "mai-native.log.1").length() > 100_000)
    val text = js.call("readNativeLog") as String
    val lines = text.trimEnd('\n').split('\n')
    assertEquals(42, lines.size)
    assertTrue(lines.first().endsWith("\tFIRST\ta b c"))
    assertTrue(lines.last().endsWith("\tLAST\tz"))
    assertFalse(File(app.filesDir, "mai-native.log").exists() || File(app.filesDir, "mai-native.log.1").exists())
    assertEquals("", js.call("readNativeLog"))
  }

  @Test
  fun anUncaughtCrashIsLogged() {
    NativeLog.init(app)
    val t = Thread({ throw IllegalStateException("boom") }, "crasher")
    t.start()
    t.join()
    assertTrue(NativeLog.readAndClear(app).contains("\tNATIVE_CRASH\tthread=crasher java.lang.IllegalStateException: boom"))
  }
}
