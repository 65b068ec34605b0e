/*
 * Returns the KType of nullable String, so null counts as allowed.
 */
package expo.modules.nativeheartbeat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetRideMeterRideIdType : Function0<KType> {
  override operator fun invoke(): KType  {
    return typeOf<String?>()
  }
}
