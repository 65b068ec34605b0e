/*
 * Returns the KType of nullable Double, so null counts as allowed.
 */
package expo.modules.nativeheartbeat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetRouteDestLatType : Function0<KType> {
  override operator fun invoke(): KType  {
    return typeOf<Double?>()
  }
}
