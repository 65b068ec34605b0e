/*
 * Checks that entering PiP makes the largest visible `MapView` fill the content view and hides the
 * non-map views over it, and that leaving PiP restores them. Take `big`, laid out at 200x100 with
 * margins 30 and 40. In PiP it takes the content's size and is translated by -30 and -40, so its
 * top-left meets the content's origin. The smaller map stays visible. The GONE map is ignored and
 * stays GONE.
 */
package expo.modules.nativeheartbeat

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PipMapFocusTest : RobolectricBase() {
  @Test
  fun theLargestVisibleMapFillsThePipWindowAndTheViewsOverItHideUntilPipEnds() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    // It is MATCH_PARENT, so it would be the largest map if hidden maps counted.
    val hiddenMap = MapView(activity, GoogleMapOptions()).apply { visibility = View.GONE }
    val small = MapView(activity, GoogleMapOptions())
    val big = MapView(activity, GoogleMapOptions())
    val hud = TextView(activity)
    root.addView(hiddenMap, FrameLayout.LayoutParams(-1, -1))
    root.addView(small, FrameLayout.LayoutParams(50, 50))
    root.addView(big, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 30; topMargin = 40 })
    root.addView(hud, FrameLayout.LayoutParams(100, 30))
    activity.setContentView(root)
    idle()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!

    PipMapFocus.onPipChanged(activity, true)
    idle()
    assertEquals(content.width, big.width)
    assertEquals(content.height, big.height)
    assertEquals(-30f, big.translationX)
    assertEquals(-40f, big.translationY)
    assertEquals(View.INVISIBLE, hud.visibility)
    assertEquals(View.VISIBLE, small.visibility)

    PipMapFocus.onPipChanged(activity, false)
    idle()
    assertEquals(200, big.width)
    assertEquals(0f, big.translationX)
    assertEquals(View.VISIBLE, hud.visibility)
    // Only the views that were hidden for PiP are restored; an already GONE map is left as it was.
    assertEquals(View.GONE, hiddenMap.visibility)
  }
}
