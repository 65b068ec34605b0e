/*
 * Full-screen ride screen that shows over the lock screen and turns the screen on. It reads the
 * ride id from the EXTRA_RIDE extra and builds its layout in code. When the device is unlocked it
 * forwards at once. Otherwise it waits for the button, which first asks the system to dismiss the
 * keyguard. Forwarding calls RideAlarm.dismissUi and RideAlarm.claimLaunch, opens the ride deep
 * link or the app's launch intent, and then finishes the activity.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tela cheia de nova corrida.
 */
class RideAlarmActivity : Activity() {
  /**
   * Null when the activity starts without the extra. launchApp then uses the app's launch intent
   * instead of the deep link.
   */
  private var rideId: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // API 27 added activity methods for these behaviours. Older versions use the deprecated window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Keeps the screen on while this activity is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    rideId = intent?.getStringExtra(RideAlarm.EXTRA_RIDE)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor("#111111"))
      setPadding(48, 48, 48, 48)
    }
    val title = TextView(this).apply {
      text = "MAI Drive\n\nNova corrida chegando!"
      textSize = 28f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
    }
    root.addView(title)
    val btn = Button(this).apply {
      text = "VER CORRIDA"
      textSize = 22f
      setBackgroundColor(Color.parseColor("#F5B400"))
      setTextColor(Color.BLACK)
      setOnClickListener { openRide() }
    }
    root.addView(
      btn,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        220,
      ).apply { topMargin = 96 },
    )
    setContentView(root)

    val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // Unlocked, the ride opens at once and this screen closes (launchApp always ends in finish()).
    // Locked, the screen stays until its button asks to dismiss the keyguard.
    if (!km.isKeyguardLocked) launchApp()
  }

  override fun onNewIntent(newIntent: Intent?) {
    super.onNewIntent(newIntent)
    // Replaces the id only when the new intent carries one. The displayed text does not change.
    newIntent?.getStringExtra(RideAlarm.EXTRA_RIDE)?.let { rideId = it }
  }

  private fun openRide() {
    val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // The callback runs only when the dismissal succeeds. If it fails or is cancelled, the screen
    // stays. Below API 26 this skips the keyguard request and launches directly.
    if (km.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      km.requestDismissKeyguard(
        this,
        object : KeyguardManager.KeyguardDismissCallback() {
          override fun onDismissSucceeded() { launchApp() }
        },
      )
      return
    }
    launchApp()
  }

  private fun launchApp() {
    // Removes only the notification. RideSound and RideAlarm.ringingRideId are left untouched.
    RideAlarm.dismissUi(this)
    // Dedupe: se a chamada ja foi aberta para esta corrida, nao duplica.
    val rid = rideId
    // A refused claim means this ride was opened within the last 60 s, for example by
    // RideAlarm.show. The screen closes without opening anything.
    if (rid != null && !RideAlarm.claimLaunch(this, rid, "alarm_activity")) {
      finish()
      return
    }
    val intent = if (rid != null) {
      Intent(
        Intent.ACTION_VIEW,
        Uri.parse("tortevel://chamada/$rid"),
      ).setPackage(packageName)
    } else {
      packageManager.getLaunchIntentForPackage(packageName)
    }
    try {
      intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)
    } catch (t: Throwable) {
      Log.w(RideAlarm.TAG, "open app failed: ${t.message}")
      // If the first start throws, the app's launch intent is tried once.
      val fallback =
        packageManager.getLaunchIntentForPackage(packageName)
      if (fallback != null) {
        startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }
    // Reached on every path except the early return, so the screen never stays behind after
    // forwarding.
    finish()
  }
}
