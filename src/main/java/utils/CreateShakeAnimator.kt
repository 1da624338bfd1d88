/*
 * Builds, but doesn't start, a 400 ms horizontal shake of a view that ends where it began.
 */
package utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/**
 * A short side-to-side shake of [view] (to tell the user an entry was refused). The caller starts
 * it; it ends with the view back in place.
 */
fun createShakeAnimator(view: View): Animator {
    // This is 10 dp in pixels. At density 2.0 the view swings 20 px each way.
    val distance = 10f * view.resources.displayMetrics.density
    // The keyframes swing right and left twice, then half as far, and end at 0 so no offset
    // remains.
    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0f)
        .setDuration(400L)
}
