/*
 * Shows sections as tiles in a vertical grid RecyclerView and reports taps to the onClickSection
 * callback. setSections replaces the backing list and redraws every row. The adapter binds each
 * wrapped section to a MagazineTileView whose color comes from SectionActions.colors by position.
 * Each tile's click listener reads the item its holder bound last.
 */
package app.magazine.grid

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingDecoration2
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import resources.R

class TocSectionGrid(
        context: Context,
        private val onClickSection: (TocSection) -> Unit) {

    private val recyclerView = RecyclerView(context)
    private val adapter = TocAdapter()
    private val items = mutableListOf<BoardSectionWrapper>()

    init {
        // On tablets the width comes from a fixed dimension rather than from the screen width.
        val displayWidth = if (FlipboardManager.instance.isTablet)
            context.resources.getDimensionPixelSize(R.dimen.home_below_grid_item_width)
        else
            context.resources.displayMetrics.widthPixels
        // The column count is available width divided by tile width in whole numbers, e.g. 1080 px
        // over 320 px gives 3 columns.
        val columns = displayWidth / context.resources.getDimensionPixelSize(R.dimen.regular_tile_grid_item_width)
        recyclerView.layoutManager = GridLayoutManager(context, columns, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingDecoration2(context, columns))
        recyclerView.adapter = adapter
    }

    fun getRecyclerView(): RecyclerView = recyclerView

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setSections(tocSections: List<TocSection>) {
        // The list is rebuilt whole and notifyDataSetChanged redraws every row, so no per-item
        // change animations run.
        items.clear()
        items.addAll(tocSections.map { BoardSectionWrapper(it) })
        adapter.notifyDataSetChanged()
    }

    private inner class TocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TocViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TocViewHolder) {
                holder.bind(items[position], position)
            }
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class TocViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        private val tile = itemView as MagazineTileView
        /**
         * Set in bind, which the adapter calls before the tile is shown, so handleClick reports
         * the section bound most recently to this reused holder.
         */
        private lateinit var item: BoardSectionWrapper

        init {
            tile.setOnClickListener { view ->
                handleClick(view)
            }
        }

        private fun handleClick(view: View?) {
            onClickSection(item.section)
        }

        fun bind(item: BoardSectionWrapper, position: Int) {
            this.item = item
            // With four colors, position 5 picks index 1, which is brown_500.
            val bgColorResId = SectionActions.colors[position % SectionActions.colors.size]
            tile.setSection(item.section, bgColorResId)
        }
    }
}
