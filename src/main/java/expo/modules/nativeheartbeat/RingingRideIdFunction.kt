package expo.modules.nativeheartbeat

// Tells JS which ride the alarm is ringing for (if any).
class RingingRideIdFunction : (Array<out Any?>) -> Any? {
  /**
   * Arguments are ignored; the result is whatever RideAlarm holds right now, possibly null.
   */
  override fun invoke(args: Array<out Any?>): Any? = RideAlarm.ringingRideId
}
