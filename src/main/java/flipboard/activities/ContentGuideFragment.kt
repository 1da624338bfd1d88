/*
 * Supplies a ProfileView as the fragment's whole view and keeps a reference to it while the view
 * exists. On every user-visibility change it calls onProfileEntered, passing the
 * "flipboard_nav_from" argument or "simple_content_guide" when absent.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import base.BaseFragment
import flipboard.gui.board.ProfileView

class ContentGuideFragment : BaseFragment() {
    private var contentView: ProfileView? = null
    override fun onUserVisibilityChanged(isVisible: Boolean) {
        super.onUserVisibilityChanged(isVisible)
        contentView?.onProfileEntered(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView {
        return ProfileView(inflater.context).apply {
            contentView = this
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the view is destroyed, the null-safe call in onUserVisibilityChanged does nothing.
        contentView = null
    }
}
