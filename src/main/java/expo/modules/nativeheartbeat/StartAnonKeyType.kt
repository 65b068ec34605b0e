/*
 * Returns the reflected KType of a non-null String on every invocation.
 */
package expo.modules.nativeheartbeat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartAnonKeyType : Function0<KType> {
  override operator fun invoke(): KType  {
    return typeOf<String>()
  }
}
