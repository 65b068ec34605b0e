/*
 * Registers the "NativeHeartbeat" module's JS functions and activity events. Each function names
 * its argument types with the *Type objects and reads its arguments by position, casting them
 * before it forwards them to a helper object such as HeartbeatPrefs, RideAlarm, PipOverlay,
 * PipGate or RideMeterStore. Most functions return true, and some return a value read back from a
 * helper. start saves the config and then launches HeartbeatService with ACTION_START. stop
 * reverses this by clearing the enabled flag, cancelling the alarm and stopping the service.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** A ponte JS -> nativo: as funcoes que o JS chama e os eventos da Activity. */
@Suppress("UNCHECKED_CAST")
class NativeHeartbeatModule : Module() {
  /**
   * requireNotNull throws IllegalArgumentException when there is no reactContext, so a function
   * that uses ctx fails instead of running without a context.
   */
  private val ctx: Context
    get() = requireNotNull(appContext.reactContext)
  /**
   * May be null. It is passed unchecked to PipGate and PipOverlay.
   */
  private val activity: Activity?
    get() = appContext.currentActivity

  override fun definition() = ModuleDefinition {
    Name("NativeHeartbeat")

    // The body reads it[0] and it[1] in the order the type objects are listed, so the two lists
    // must stay aligned.
    Function("claimLaunch", ClaimLaunchRideIdType, ClaimLaunchSourceType) {
      RideAlarm.claimLaunch(ctx, it[0] as String, it[1] as String)
    }

    Function(
      "start",
      StartUrlType,
      StartAnonKeyType,
      StartUserIdType,
      StartDriverIdType,
      StartAppVersionType,
    ) {
      // Positional order is url, anonKey, userId, driverId, appVersion. The config is written
      // before the intent is sent, so the service can read it at start.
      HeartbeatPrefs.saveConfig(ctx, it[0] as String, it[1] as String, it[2] as String, it[3] as String, it[4] as String)
      val svc = Intent(ctx, HeartbeatService::class.java).setAction(HeartbeatService.ACTION_START)
      // From API 26 a background app must use startForegroundService, which obliges the service to
      // call startForeground soon after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc) else ctx.startService(svc)
      true
    }

    Function("setSession", SetSessionJsonType) {
      // The type is String?, so a JS null reaches setSession as null.
      HeartbeatPrefs.setSession(ctx, it[0] as String?)
      true
    }

    Function(
      "setRoute",
      SetRouteCoordsType,
      SetRoutePickupLatType,
      SetRoutePickupLngType,
      SetRouteDestLatType,
      SetRouteDestLngType,
    ) {
      PipOverlay.setRoute(ctx, it[0] as List<Double>, it[1] as Double?, it[2] as Double?, it[3] as Double?, it[4] as Double?)
      true
    }

    Function(
      "setFare",
      SetFareFareType,
      SetFareKmType,
      SetFareSecsType,
      SetFareKmRateType,
      SetFareSecRateType,
      SetFareIsRunningType,
      SetFareTextType,
      body = SetFareFunction(),
    )

    Function(
      "setRideMeter",
      SetRideMeterRideIdType,
      SetRideMeterRunningType,
      SetRideMeterKmType,
      SetRideMeterLatType,
      SetRideMeterLngType,
      SetRideMeterAtType,
    ) {
      // km must be non-null, but ride id, lat, lng and at may be null; RideMeterStore.set
      // truncates at to a Long and turns null into 0.
      RideMeterStore.set(ctx, it[0] as String?, it[1] as Boolean, it[2] as Double, it[3] as Double?, it[4] as Double?, it[5] as Double?)
      true
    }

    Function("log", LogTagType, LogMsgType) {
      NativeLog.log(ctx, it[0] as String, it[1] as String)
      true
    }

    Function("setTrail", SetTrailCoordsType) {
      PipOverlay.setTrail(ctx, it[0] as List<Double>)
      true
    }

    Function("setPipAllowed", SetPipAllowedValueType) {
      PipGate.setAllowed(activity, it[0] as Boolean)
      true
    }

    Function("setOffline", SetOfflineValueType, body = SetOfflineFunction())

    Function("ringingRideId", body = RingingRideIdFunction())

    Function("stopSosSound", body = StopSosSoundFunction())

    // The enabled flag is cleared first, then the alarm is cancelled, and only then is the service
    // stopped.
    Function("stop") {
      HeartbeatPrefs.setEnabled(ctx, false)
      HeartbeatService.cancelAlarm(ctx)
      ctx.stopService(Intent(ctx, HeartbeatService::class.java))
      true
    }

    Function("isEnabled") { HeartbeatPrefs.isEnabled(ctx) }

    Function("markJsAlive") {
      HeartbeatPrefs.markJsAlive(ctx)
      true
    }

    Function("readNativeLog") { NativeLog.readAndClear(ctx) }

    Function("canUseFullScreenIntent") { RideAlarm.canUseFullScreenIntent(ctx) }

    Function("openFullScreenIntentSettings") { RideAlarm.openFullScreenIntentSettings(ctx) }

    Function("stopRideAlarm") {
      RideAlarm.cancel(ctx, "js")
      true
    }

    Function("hideRideAlarm") {
      RideAlarm.hideNotification(ctx)
      true
    }

    Function("exitPip") {
      PipGate.exitAndClear(activity)
      true
    }

    Function("clearPip") {
      PipOverlay.clear(activity)
      true
    }

    // load reads the prefs only once per Application. The map has the ride id, running flag and
    // km, but not the last point.
    Function("getRideMeter") {
      RideMeterStore.load(ctx)
      mapOf("rideId" to RideMeterStore.rideId, "running" to RideMeterStore.running, "km" to RideMeterStore.km)
    }

    // Only the foreground event is handled inline; going to the background is handled by
    // AppEntersBackgroundCallback.
    OnActivityEntersForeground { RideAlarm.appForeground = true }

    OnActivityEntersBackground(AppEntersBackgroundCallback())
  }
}
