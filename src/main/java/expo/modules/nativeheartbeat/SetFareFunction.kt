/*
 * Unpacks seven positional array arguments, casting each to its type, hands them to
 * PipOverlay.setFare, and returns true.
 */
package expo.modules.nativeheartbeat

class SetFareFunction : Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any  {
    val fare = it[0] as Double?
    val km = (it[1] as Number).toDouble()
    val secs = (it[2] as Number).toDouble()
    val kmRate = (it[3] as Number).toDouble()
    val secRate = (it[4] as Number).toDouble()
    val isRunning = it[5] as Boolean
    val text = it[6] as String

    PipOverlay.setFare(fare, km, secs, kmRate, secRate, isRunning, text)

    return true
  }
}
