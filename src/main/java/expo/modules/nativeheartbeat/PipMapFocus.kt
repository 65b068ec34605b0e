package expo.modules.nativeheartbeat

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Fields are unsynchronized and assume all calls arrive on the main thread.
 */
object PipMapFocus {
  private const val TAG = "PipMapFocus"

  private var content: ViewGroup? = null
  private var map: View? = null
  private var savedRect: IntArray? = null
  private var setW = 0
  private var setH = 0
  private var contentW = 0
  private var contentH = 0
  /**
   * measure/layout in apply and restore fire global-layout callbacks; busy stops them from
   * re-entering.
   */
  private var busy = false
  private var listener: ViewTreeObserver.OnGlobalLayoutListener? = null
  private val hidden = ArrayList<View>()
  private val clips = ArrayList<Pair<ViewGroup, Boolean>>()

  @JvmStatic
  fun onPipChanged(activity: Activity, inPip: Boolean) {
    val cv = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
    if (inPip) {
      content = cv
      cv.post { apply() } // let the PiP size/relayout settle first
      if (listener == null) {
        val l = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayout() }
        listener = l
        cv.viewTreeObserver.addOnGlobalLayoutListener(l)
      }
    } else {
      // The listener is removed before restore so restoring the layout does not trigger a reapply.
      listener?.let { try { cv.viewTreeObserver.removeOnGlobalLayoutListener(it) } catch (_: Throwable) {} }
      listener = null
      restore()
      content = null
    }
  }

  // Matched by class name up the superclass chain, so no compile-time Maps dependency is needed.
  private fun isMap(v: View): Boolean {
    var c: Class<*>? = v.javaClass
    while (c != null) {
      if (c.name == "com.google.android.gms.maps.MapView") return true
      c = c.superclass
    }
    return false
  }

  private fun findMap(root: View): View? {
    // Largest visible map wins; hidden views and their subtrees are skipped.
    var best: View? = null
    fun walk(v: View) {
      if (v.visibility != View.VISIBLE) return
      if (isMap(v)) {
        val b = best
        // Area comparison: a 400x300 map beats a 300x300 one.
        if (b == null || v.width * v.height > b.width * b.height) best = v
        // Nothing inside a map view is searched.
        return
      }
      if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return best
  }

  private fun onGlobalLayout() {
    if (busy) return
    val cv = content ?: return
    val m = map
    if (m == null) {
      // No map focused yet - re-run only if the PiP window itself changed size.
      if (cv.width != contentW || cv.height != contentH) apply()
      return
    }
    // Reapply if the map was detached, resized by someone else, or the PiP window changed size.
    val needReapply =
      !m.isAttachedToWindow || m.width != setW || m.height != setH || cv.width != contentW || cv.height != contentH
    if (needReapply) {
      restore()
      apply()
    }
  }

  private fun apply() {
    val cv = content ?: return
    if (busy) return
    busy = true
    try {
      val cw = cv.width
      val ch = cv.height
      // The size is recorded before the zero check, so onGlobalLayout retries once the content has
      // a real size.
      contentW = cw
      contentH = ch
      if (cw <= 0 || ch <= 0) return // not laid out yet

      val m = findMap(cv)
      if (m == null) { Log.i(TAG, "no map in view tree"); return }

      val mLoc = IntArray(2); val cLoc = IntArray(2)
      m.getLocationInWindow(mLoc); cv.getLocationInWindow(cLoc)
      // Any existing translation is removed first. Example: map at window x=120, content at x=20,
      // translation 0 gives dx=100, so translationX becomes -100.
      val dx = (mLoc[0] - cLoc[0]) - m.translationX.toInt()
      val dy = (mLoc[1] - cLoc[1]) - m.translationY.toInt()

      // If the map already fills the PiP window (JS compact layout), there is nothing to do.
      if (abs(dx) <= 4 && abs(dy) <= 4 &&
          abs(m.width - cw) <= 8 && abs(m.height - ch) <= 8) {
        Log.i(TAG, "map already fills the PiP window (JS compact layout)")
        return
      }

      map = m
      // These are parent coordinates, which restore puts back.
      savedRect = intArrayOf(m.left, m.top, m.right, m.bottom)

      // Walk the ancestor chain up to the content view: turn off clipping so the map can paint
      // outside its old bounds, and hide every visible sibling drawn after the ancestor so the
      // HUD doesn't float on top.
      var child: View = m
      var p: ViewParent? = m.parent
      while (p is ViewGroup) {
        // The original clip setting is saved for restore.
        clips += p to p.clipChildren
        p.clipChildren = false
        // Only siblings after child draw over it; earlier ones are already underneath.
        for (i in (p.indexOfChild(child) + 1) until p.childCount) {
          val sib = p.getChildAt(i)
          // Only views that were visible are recorded, so restore never reveals views that were
          // hidden before.
          if (sib.visibility == View.VISIBLE) { sib.visibility = View.INVISIBLE; hidden += sib }
        }
        if (p === cv) break
        child = p as View
        p = p.parent
      }

      // Compensate the map's on-screen origin to zero, then size it to exactly cover cv.
      m.translationX = -dx.toFloat()
      m.translationY = -dy.toFloat()
      m.measure(
        View.MeasureSpec.makeMeasureSpec(cw, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(ch, View.MeasureSpec.EXACTLY),
      )
      // The left/top position is kept; translation does the shift to the content origin.
      m.layout(m.left, m.top, m.left + cw, m.top + ch)
      setW = cw; setH = ch
      Log.i(TAG, "map fills PiP ${cw}x${ch} (was at $dx,$dy), hid ${hidden.size} overlays")
    } catch (e: Throwable) {
      Log.w(TAG, "apply failed: ${e.message}")
    } finally {
      busy = false
    }
  }

  private fun restore() {
    busy = true
    try {
      map?.let { m ->
        m.translationX = 0f; m.translationY = 0f
        val r = savedRect
        // If the size differs from what apply set, something else has relaid the map, so its
        // layout is left alone.
        if (r != null && m.width == setW && m.height == setH) {
          m.measure(
            View.MeasureSpec.makeMeasureSpec(r[2] - r[0], View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(r[3] - r[1], View.MeasureSpec.EXACTLY),
          )
          m.layout(r[0], r[1], r[2], r[3])
        }
      }
      // Views moved to GONE in the meantime keep that state.
      hidden.forEach { if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE }
      hidden.clear()
      clips.forEach { (g, v) -> g.clipChildren = v }
      clips.clear()
    } catch (e: Throwable) {
      Log.w(TAG, "restore failed: ${e.message}")
    } finally {
      // This runs in finally so even a failed restore leaves state reset for the next apply.
      map = null; savedRect = null; setW = 0; setH = 0
      busy = false
    }
  }
}
