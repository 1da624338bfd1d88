/*
 * Builds the notifications screen. It creates a NotificationsView presenter from the hosting
 * activity, starts it with onNavigate, and returns the presenter's view painted with the theme
 * background color.
 */
package toc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.notifications.NotificationsView
import base.BaseFragment
import flipboard.activities.FlipboardActivity
import resource.R.color as ColorRes
import util.resolveColor
import util.unwrapContext

class NotificationsFragment : BaseFragment() {
    /**
     * Set only in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: NotificationsView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        presenter = NotificationsView(activity)
        presenter.onNavigate(null, null)
        return presenter.view.apply {
            setBackgroundColor(resolveColor(activity, ColorRes.background))
        }
    }
}
