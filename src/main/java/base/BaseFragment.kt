/*
 * Folds resume, pause and hide events into one visibility flag and calls onUserVisibilityChanged
 * only when that flag flips. A fragment counts as visible only while it is both resumed and not
 * hidden.
 */
package base

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's fragments. They can be shown in a page or as a dialog, so it is a
 * DialogFragment. It tells subclasses when the fragment becomes visible to the user or stops being
 * visible: resumed and not hidden counts as visible.
 */
open class BaseFragment : DialogFragment() {

    /** Shows this fragment as a dialog over [activity], under [tag]. */
    fun showIn(activity: androidx.fragment.app.FragmentActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }

    /** Whether the user can currently see this fragment. */
    var isUserVisible: Boolean = false
        private set

    /** Called each time the fragment becomes visible to the user ([isVisible] true) or stops being visible. */
    open fun onUserVisibilityChanged(isVisible: Boolean) {
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume. A fragment that resumes while hidden stays invisible until
        // onHiddenChanged shows it.
        updateUserVisibility(!isHidden)
    }

    override fun onPause() {
        // Pausing always ends visibility, whatever the hidden state. The callback runs before
        // super.onPause does its own work.
        updateUserVisibility(false)
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a fragment that is not resumed doesn't count as visible; onResume reports it
        // later.
        updateUserVisibility(!hidden && isResumed)
    }

    private fun updateUserVisibility(visible: Boolean) {
        // The guard makes repeated events report once, e.g. a hide followed by a pause calls the
        // subclass only for the hide.
        if (visible != isUserVisible) {
            isUserVisible = visible
            onUserVisibilityChanged(visible)
        }
    }
}
