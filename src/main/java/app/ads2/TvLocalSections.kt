/*
 * Loads the "local" section list through the flap client once and keeps it in memory, along with
 * which entry is selected. loadSections must complete before findLocalLocationIndex or
 * saveLocalLocation can see any sections. Until then they return -1 or save nothing. The chosen
 * section is stored by remote id in the global shared preferences, so it outlives the in-memory
 * list.
 */
package app.ads2

import com.flipboard.data.models.ValidSectionLink

import flipboard.model.FeedSection
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs

import util.applySchedulers

import io.reactivex.Observable

object TvLocalSections {
    /** This object, for callers that reach it as a single instance. */
    @JvmStatic
    val instance: TvLocalSections
        get() = this

    /**
     * Null until the first successful load; after that loadSections returns it and never fetches
     * again.
     */
    private var cachedSections: List<ValidSectionLink>? = null
        set(value) {
            field = value
        }

    private var selectedIndex = -1

    fun loadSections(): Observable<List<ValidSectionLink>> {
        return cachedSections?.let { Observable.just(it) }
            ?: FlipboardManager.instance.flapClient.client.getThanksLists("local")
            .applySchedulers()
            .map {
                    result ->
            val list = result.items
                .mapIndexed { index, item -> item as FeedSection
                    if (item.proximityRank == 1){
                        // If several items have proximity rank 1, the last one wins; the cached
                        // path never recomputes this index.
                        selectedIndex = index
                    }
                    ValidSectionLink(
                        item.remoteid,
                        title= item.title,
                        service = item.service)
                }
                cachedSections = list
                cachedSections!!
        }
    }
    fun getSelectedIndex() : Int {
        return selectedIndex
    }
    fun findLocalLocationIndex(): Int {
        val local = GlobalPrefs.getGlobalSharedPrefs().getString("flipboard_tv_local_location",null)
            ?: return -1

        return cachedSections?.indexOfFirst { it.remoteId == local} ?:-1

    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun saveLocalLocation(index: Int) {
        val location = cachedSections?.get(index)?.remoteId

        if (location != null) {
            GlobalPrefs.getGlobalSharedPrefs().edit().putString("flipboard_tv_local_location",location).apply()
        }

    }
}
