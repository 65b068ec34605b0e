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
  private val ctx: Context
    get() = requireNotNull(appContext.reactContext)
  private val activity: Activity?
    get() = appContext.currentActivity

  override fun definition() = ModuleDefinition {
    Name("NativeHeartbeat")

    Function("claimLaunch", NativeHeartbeatModuleDefinitionLambda30InlinedFunction1, NativeHeartbeatModuleDefinitionLambda30InlinedFunction2) {
      RideAlarm.claimLaunch(ctx, it[0] as String, it[1] as String)
    }

    Function(
      "start",
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction4,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction5,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction6,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction7,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction8,
    ) {
      HeartbeatPrefs.saveConfig(ctx, it[0] as String, it[1] as String, it[2] as String, it[3] as String, it[4] as String)
      val svc = Intent(ctx, HeartbeatService::class.java).setAction(HeartbeatService.ACTION_START)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc) else ctx.startService(svc)
      true
    }

    Function("setSession", NativeHeartbeatModuleDefinitionLambda30InlinedFunction10) {
      HeartbeatPrefs.setSession(ctx, it[0] as String?)
      true
    }

    Function(
      "setRoute",
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction12,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction13,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction14,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction15,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction16,
    ) {
      PipOverlay.setRoute(ctx, it[0] as List<Double>, it[1] as Double?, it[2] as Double?, it[3] as Double?, it[4] as Double?)
      true
    }

    Function(
      "setFare",
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction18,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction19,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction20,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction21,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction22,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction23,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction24,
      body = NativeHeartbeatModuleDefinitionLambda30InlinedFunction25(),
    )

    Function(
      "setRideMeter",
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction26,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction27,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction28,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction29,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction30,
      NativeHeartbeatModuleDefinitionLambda30InlinedFunction31,
    ) {
      RideMeterStore.set(ctx, it[0] as String?, it[1] as Boolean, it[2] as Double, it[3] as Double?, it[4] as Double?, it[5] as Double?)
      true
    }

    Function("log", NativeHeartbeatModuleDefinitionLambda30InlinedFunction33, NativeHeartbeatModuleDefinitionLambda30InlinedFunction34) {
      NativeLog.log(ctx, it[0] as String, it[1] as String)
      true
    }

    Function("setTrail", NativeHeartbeatModuleDefinitionLambda30InlinedFunction36) {
      PipOverlay.setTrail(ctx, it[0] as List<Double>)
      true
    }

    Function("setPipAllowed", NativeHeartbeatModuleDefinitionLambda30InlinedFunction38) {
      PipGate.setAllowed(activity, it[0] as Boolean)
      true
    }

    Function("setOffline", NativeHeartbeatModuleDefinitionLambda30InlinedFunction40, body = NativeHeartbeatModuleDefinitionLambda30InlinedFunction41())

    Function("ringingRideId", body = RingingRideIdFunction())

    Function("stopSosSound", body = NativeHeartbeatModuleDefinitionLambda30InlinedFunctionWithoutArgs13())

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

    Function("getRideMeter") {
      RideMeterStore.load(ctx)
      mapOf("rideId" to RideMeterStore.rideId, "running" to RideMeterStore.running, "km" to RideMeterStore.km)
    }

    OnActivityEntersForeground { RideAlarm.appForeground = true }

    OnActivityEntersBackground(AppEntersBackgroundCallback())
  }
}
