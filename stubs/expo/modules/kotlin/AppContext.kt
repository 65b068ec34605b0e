// Stand-in for Expo modules core (the host that loads the module): the app's Android context and
// its current activity, handed to every module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)
