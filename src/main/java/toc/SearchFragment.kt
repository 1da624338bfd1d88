/*
 * Shows the explore/search screen. newInstance stores an optional sub-tab id, and onCreateView
 * hands it to a new ExploreTabView presenter and returns that presenter's view. onViewCreated then
 * starts a search, and onDismiss destroys the presenter. Because presenter is lateinit and set
 * only in onCreateView, both later callbacks depend on that order.
 */
package toc

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import discovery.ExploreTabView
import flipboard.activities.FlipboardActivity
import resource.R.color as ColorRes
import resource.R.dimen as DimenRes
import util.resolveColor
import util.unwrapContext

class SearchFragment : BaseFragment() {
    lateinit var presenter: ExploreTabView
    /**
     * Set by newInstance before the fragment is shown, and read once when the presenter is built.
     */
    private var targetSubTabId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        presenter = ExploreTabView(activity, container, targetSubTabId)
        return presenter.view.apply {
            setBackgroundColor(resolveColor(activity, ColorRes.background))
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Relies on onCreateView having already assigned presenter.
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Applies only when a dialog window exists: the width comes from search_dialog_width and
        // the height matches the parent.
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(DimenRes.search_dialog_width),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so presenter is already set here.
        presenter.onSearch(null, null)
    }

    companion object Factory {
        fun newInstance(targetSubTabId: String?): SearchFragment {
            return SearchFragment().apply {
                this.targetSubTabId = targetSubTabId
            }
        }
    }
}
