/*
 * Fragment that shows a bundled HTML page in a WebView built in code rather than inflated;
 * newInstance is its factory.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return WebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loadUrl("file:///android_asset/licenses.html")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LicensesFragment()
    }
}
