/*
 * Returns the KType of a list of non-null Double elements.
 */
package expo.modules.nativeheartbeat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetTrailCoordsType : Function0<KType> {
  override operator fun invoke(): KType  {
    return typeOf<List<Double>>()
  }
}
