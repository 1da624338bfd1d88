/*
 * Opens search on a full screen. startSearch passes the initial query under the "search_term"
 * extra, and onCreate reads it back, possibly null, to build the SearchView whose content fills
 * the activity.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import search.SearchView

/**
 * Activity which hosts the phone layout of search.
 */
class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showActionBar = false
        val searchText = intent.getStringExtra("search_term")
        val searchView = SearchView(this, searchText, false, null)
        setContentView(searchView.contentView)
    }

    override fun getPageName(): String {
        return "search"
    }

    companion object {
        @JvmStatic
        fun startSearch(context: Context, initialSearchText: String?) {
            val launchIntent = Intent(context, SearchPhoneActivity::class.java)
            launchIntent.putExtra("search_term", initialSearchText)
            context.startActivity(launchIntent)
            // overridePendingTransition exists only on Activity, so when the context is something
            // else the default transition is kept.
            val activity: Activity? = context as? Activity
            activity?.overridePendingTransition(0, 0)
        }
    }
}
