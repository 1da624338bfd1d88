package app.feed.holder

import g3.m0_2

class ViewHistoryHolder: m0_2<ViewHistoryEntity>() {

    /**
     * Readable by anyone, but only this class can assign it.
     */
    var entity: ViewHistoryEntity? = null
        private set

}
