/*
 * Reads the first array element as a Boolean, passes it to PipOverlay.setOffline, and returns
 * true.
 */
package expo.modules.nativeheartbeat

class SetOfflineFunction : Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any  {
    val enabled = it[0] as Boolean
    PipOverlay.setOffline(enabled)
    return true
  }
}
