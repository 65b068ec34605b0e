package expo.modules.nativeheartbeat

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RideAlarmActivityTest : RobolectricBase() {
  private fun open(rideId: String?): RideAlarmActivity {
    val i = Intent(app, RideAlarmActivity::class.java)
    if (rideId != null) i.putExtra(RideAlarm.EXTRA_RIDE, rideId)
    // Only `create()` runs, so everything checked here must happen in `onCreate`.
    return Robolectric.buildActivity(RideAlarmActivity::class.java, i).create().get()
  }

  @Test
  fun opensTheRideDeepLinkClosesTheAlarmNotificationAndFinishes() {
    // A live alarm notification is posted first, so the later count of 0 shows the activity
    // cancelled it.
    val nm = app.getSystemService(NotificationManager::class.java)!!
    nm.notify(RideAlarm.NOTIF_ID, Notification.Builder(app, RideAlarm.CHANNEL).setSmallIcon(app.applicationInfo.icon).build())
    val activity = open("r1")
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("tortevel://chamada/r1", started.dataString)
    assertEquals(app.packageName, started.`package`)
    assertTrue(activity.isFinishing)
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun aRideClaimedInTheLastMinuteOnlyCloses() {
    // The ride is claimed beforehand, so the activity's own claim for r2 fails and it starts
    // nothing.
    RideAlarm.claimLaunch(app, "r2", "native_direct")
    val activity = open("r2")
    assertNull(shadowOf(activity).nextStartedActivity)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun withoutARideItOpensTheLauncher() {
    val main = mainScreen()
    val activity = open(null)
    assertEquals(main, shadowOf(activity).nextStartedActivity.component)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun onALockedPhoneTheScreenStaysAndItsButtonOpensTheRideOnceTheKeyguardIsDismissed() {
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    val activity = open("r3")
    assertFalse(activity.isFinishing)
    assertNull(shadowOf(activity).nextStartedActivity)
    // The activity's layout is a `ViewGroup` whose second child is the open button.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    (root.getChildAt(1) as Button).performClick()
    // While still locked the click starts nothing. Unlocking lets the dismiss request complete,
    // and only then does the deep link start.
    assertNull(shadowOf(activity).nextStartedActivity)
    keyguard.setKeyguardLocked(false)
    assertEquals("tortevel://chamada/r3", shadowOf(activity).nextStartedActivity.dataString)
    assertTrue(activity.isFinishing)
  }
}
