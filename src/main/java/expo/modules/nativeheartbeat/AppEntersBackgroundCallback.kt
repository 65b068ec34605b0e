package expo.modules.nativeheartbeat

// Tracks foreground state for the alarm: entering the background clears it.
class AppEntersBackgroundCallback : () -> Unit {
  override fun invoke() {
    // This callback only ever clears the flag and never sets it back to true.
    RideAlarm.appForeground = false
  }
}
