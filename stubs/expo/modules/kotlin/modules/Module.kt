// Stand-in for Expo modules core (the host that loads the module): a module's definition (name,
// functions with their argument types, activity events) and the host's side of it, which calls a
// function by name as JS does and delivers the activity events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KType

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, Pair<List<KType>, (Array<Any?>) -> Any?>>,
  private val onForeground: List<() -> Unit>,
  private val onBackground: List<() -> Unit>,
) {
  /** Calls [function] as JS does: the argument count must match and null only fits a nullable type. */
  fun call(function: String, vararg args: Any?): Any? {
    val (types, body) = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    require(args.size == types.size) { "$function takes ${types.size} arguments, got ${args.size}" }
    types.forEachIndexed { i, t ->
      if (args[i] == null && !t.isMarkedNullable) throw NullPointerException("$function: argument $i ($t) can't be null")
    }
    return body(arrayOf(*args))
  }

  fun activityEntersForeground() = onForeground.forEach { it() }

  fun activityEntersBackground() = onBackground.forEach { it() }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, Pair<List<KType>, (Array<Any?>) -> Any?>>()
  private val onForeground = ArrayList<() -> Unit>()
  private val onBackground = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    functions[name] = argTypes.map { it() } to body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground += body
  }

  fun build() = ModuleDefinitionData(name, functions, onForeground, onBackground)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
