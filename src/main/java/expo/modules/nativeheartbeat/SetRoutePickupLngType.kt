/*
 * Returns the KType of nullable Double, which lets null through as a value.
 */
package expo.modules.nativeheartbeat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetRoutePickupLngType : Function0<KType> {
  override operator fun invoke(): KType  {
    return typeOf<Double?>()
  }
}
