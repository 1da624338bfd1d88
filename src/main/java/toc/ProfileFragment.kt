/*
 * Hosts a ProfileView as the fragment's view. The view is created in onCreateView with a callback
 * that dismisses the fragment and released in onDestroyView. In onResume, any dialog window is
 * sized to a fixed width and full height.
 */
package toc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfileView
import resource.R.color as ColorRes
import resource.R.dimen as DimenRes
import util.resolveColor
import util.unwrapContext

class ProfileFragment : BaseFragment() {
    /**
     * Nullable so the view can be dropped; non-null only between onCreateView and onDestroyView.
     */
    private var tocView: ProfileView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        tocView = ProfileView(activity) {
            dismiss()
        }
        return tocView!!.apply {
            setBackgroundColor(resolveColor(context, ColorRes.background))
            onProfileEntered(null, "toc")
        }
    }

    override fun onDestroyView() {
        // Detaches and clears the view before the superclass call, so the fragment no longer holds
        // it afterwards.
        tocView?.onDetach()
        tocView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(DimenRes.profile_dialog_width),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
