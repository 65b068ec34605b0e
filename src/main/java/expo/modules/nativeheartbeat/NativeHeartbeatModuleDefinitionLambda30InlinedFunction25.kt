package expo.modules.nativeheartbeat

class NativeHeartbeatModuleDefinitionLambda30InlinedFunction25 : Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any  {
    // Index 0 may be null, but an Int there throws, unlike indices 1 to 4.
    val fare = it[0] as Double?
val value1 = (it[1] as Number).toDouble()
val value2 = (it[2] as Number).toDouble()
val value3 = (it[3] as Number).toDouble()
val value4 = (it[4] as Number).toDouble()
// Null or a non-Boolean at index 5 throws before setFare runs.
val flag = it[5] as Boolean
val label = it[6] as String

    PipOverlay.setFare(fare, value1, value2, value3, value4, flag, label)

    return true
  }
  }
