/*
 * LiveData carrying a view-history entry, with an entity field writable only here.
 */
package app.feed.holder

import androidx.lifecycle.MutableLiveData

class ViewHistoryHolder: MutableLiveData<ViewHistoryEntity>() {

    var entity: ViewHistoryEntity? = null
        private set

}
