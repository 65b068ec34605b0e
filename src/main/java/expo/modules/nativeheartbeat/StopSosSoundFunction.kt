/*
 * Ignores its argument array, stops the sound through SosAlarm.stopSound, and returns true.
 */
package expo.modules.nativeheartbeat

class StopSosSoundFunction : Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any  {
    SosAlarm.stopSound()
    return true
  }
}
