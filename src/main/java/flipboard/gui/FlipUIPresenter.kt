/*
 * Builds a vertical list of places the user can flip content into, leaving out whatever backs the
 * current section. The constructor fills the item list with a header, a create-magazine row and
 * the user's magazines, adding suggested magazines when none remain, and then notifies the
 * adapter. A community-membership request then runs on the IO scheduler, and any communities it
 * returns are added to the end of the same list. FlipAdapter picks one of four view holders from
 * each item's viewType. Magazine and community rows call flipInTo, while the create rows launch
 * magazine creation with the current section id.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.MagazineUsageHelper
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import app.events.DefaultObserver
import res.R
import extensions.ColorUtils
import extensions.getColorCompat
import extensions.mainThread
import app.ads2.ImageManager
import util.bindTo
import util.getFlipboardActivity

/**
 * Callers place contentView on screen, and flipInTo receives the magazine the user taps.
 */
class FlipUIPresenter(
    private val activity: FlipboardActivity,
    sectionId: String?,
    private val flipInTo: (Magazine) -> Unit
) {
    /**
     * This is declared above contentView because contentView's initializer reads it, and Kotlin
     * runs property initializers in declaration order.
     */
    private val adapter = FlipAdapter()

    val contentView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getFlipboardActivity(), RecyclerView.VERTICAL, false)
        adapter = this@FlipUIPresenter.adapter
    }

    /**
     * FlipAdapter reads this for counts, view types and binding, so the list shows zero rows until
     * init assigns the built list.
     */
    private var items: List<FlipUIItemView> = emptyList()

    init {
        val localItems = mutableListOf<FlipUIItemView>()
        // Row order is fixed: a header, the create row, the magazines, then either suggestions or
        // nothing, and communities are added last when they arrive.
        localItems.add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.magazines)))
        localItems.add(FlipUIItemView.FlipUIGalleNex(sectionId))

        // Matching on remoteid drops the magazine the user is flipping from, so it is never
        // offered as a target.
        val magazines = FlipboardManager.instance.user.allMagazines.filter { magazine -> magazine.remoteid != sectionId }
        localItems.addAll(magazines.map { magazine -> FlipUIItemView.FlipUIItem(magazine) })

        // For users who have no magazines, we recommend creating one and provide props to guide them to do so.
        if (magazines.isEmpty()) {
            // These rows are added only when no magazine survives the filter. For example, a user
            // whose single magazine is the current section ends up with an empty list and still
            // gets all three suggestions.
            val header = activity.getString(R.string.suggested_magazines_to_make)
            localItems.add(FlipUIItemView.FlipUIHeader(header))
            localItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.flip_ui_suggested_magazine_1_title, R.color.orange_700, MagazineVisibility.publicMagazine, sectionId))
            localItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.flip_ui_suggested_magazine_2_title, R.color.tonys_pink, MagazineVisibility.publicMagazine, sectionId))
            localItems.add(FlipUIItemView.FlipUICreateSuggestedMagazine(R.string.flip_ui_suggested_magazine_3_title, R.color.light_green_800, MagazineVisibility.publicMagazine, sectionId))
        }
        // items and localItems now point to the same list, which the community callback below
        // extends in place.
        items = localItems
        adapter.notifyDataSetChanged()

        // Append the user's communities once they are loaded
        FlipboardManager.instance.flapClient.client.getCommunityMembers(FlipboardManager.instance.user.uid)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .bindTo(contentView)
            .mainThread()
            .doOnNext { result ->
                val communities = result.communities?.map { flip.FlipPoster.toModelMagazine(it, "community") }?.filter { magazine -> magazine.remoteid != sectionId }
                // Communities are converted with the "community" feed type, which
                // MagazineViewHolder checks before allowing a flip. They go through the same
                // sectionId filter, and a null or empty result adds nothing, so no header is left
                // without rows under it.
                if (!communities.isNullOrEmpty()) {
                    // The header is upper-cased with the device's default locale.
                    localItems.add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.profile_metric_groups_plural).uppercase(java.util.Locale.getDefault())))
                    // Communities are added after the suggestions or magazines, so existing
                    // positions stay the same and only new rows appear at the end.
                    localItems.addAll(communities.map { magazine -> FlipUIItemView.FlipUIItem(magazine) })
                    items = localItems
                    // A full data-set refresh is used even though only rows at the end were added.
                    adapter.notifyDataSetChanged()
                }
            }
            .subscribe(DefaultObserver<CommunityListResult>())
    }

    /**
     * Every callback reads the outer items list, so the adapter holds no data of its own.
     */
    inner class FlipAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Each row's view type is the number fixed by its FlipUIItemView subclass.
         */
        override fun getItemViewType(position: Int): Int = items[position].viewType

        /**
         * The numbers here must match those in FlipUIItemView. Type 3 and any unknown value both
         * become a MagazineViewHolder, which is the only holder given flipInTo.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> GalleNexViewHolder(parent)
            2 -> SuggestedMagazineViewHolder(parent)
            else -> MagazineViewHolder(parent, flipInTo)
        }

        /**
         * The casts hold because onCreateViewHolder chose the holder from the same item's
         * viewType. If an item's number and class ever disagreed, this would throw a
         * ClassCastException.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is FlipUIPresenter.HeaderViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUIHeader)
                is GalleNexViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUIGalleNex)
                is SuggestedMagazineViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUICreateSuggestedMagazine)
                is MagazineViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUIItem)
            }
        }
    }

    /**
     * The constructor argument is the adapter view type, with 0 for headers, 1 for create, 2 for
     * suggestions and 3 for magazines and communities.
     */
    sealed class FlipUIItemView(val viewType: Int) {
        class FlipUIHeader(val title: String) : FlipUIItemView(0)
        class FlipUIGalleNex(val currentSectionId: String?) : FlipUIItemView(1)
        class FlipUICreateSuggestedMagazine(
            @StringRes
            val titleStringResId: Int,
            val tileColorResId: Int,
            val magazineVisibility: MagazineVisibility,
            val currentSectionId: String?
        ) : FlipUIItemView(2)

        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(3)
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_ui_header, parent, false)) {
        private val headerTextView: TextView by bindViewHolderView(this, R.id.headerTextView)

        fun bind(header: FlipUIItemView.FlipUIHeader) {
            headerTextView.text = header.title
        }
    }

    /**
     * Icon and texts are set once, at creation. Binding only stores sectionId, which the click
     * listener reads when tapped, so a recycled holder launches with the id it was bound to most
     * recently.
     */
    private class GalleNexViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_ui_item, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.titleTextView)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.descriptionTextView)
        private val imageView: ImageView by bindViewHolderView(this, R.id.imageView)
        private var sectionId: String? = null

        init {
            val context = itemView.getFlipboardActivity()

            // The plus icon is tinted and given a circular background so it looks different from
            // the magazine thumbnails.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_toc_24dp_plus_white_btn_large))
            imageView.setColorFilter(ColorUtils.getColor(context, R.color.plus_magazine_button))
            imageView.setBackgroundResource(R.drawable.plus_magazine_button_circle_bg)

            titleTextView.text = context.getString(R.string.create_a_magazine)
            descriptionTextView.text = context.getString(R.string.create_magazine_prompt)

            itemView.setOnClickListener {
                MagazineUsageHelper.launchGalleNex(
                    context, CreateCustomMagazineActivity.MagazineType.Magazine,
                    false, "flip_ui", 2732,
                    sectionId = sectionId
                )
            }
        }

        fun bind(magazineCreateItem: FlipUIItemView.FlipUIGalleNex) {
            sectionId = magazineCreateItem.currentSectionId
        }
    }

    /**
     * This holder reuses the magazine row layout but hides the description. Its click listener,
     * set once, reads the fields stored by the latest bind.
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_ui_item, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.titleTextView)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.descriptionTextView)
        private val imageView: ImageView by bindViewHolderView(this, R.id.imageView)
        /**
         * The title text is kept so the create screen opens with the suggested name already filled
         * in.
         */
        private var text: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var sectionId: String? = null

        init {
            descriptionTextView.visibility = View.GONE
            itemView.setOnClickListener {
                MagazineUsageHelper.launchGalleNex(
                    itemView.getFlipboardActivity(), CreateCustomMagazineActivity.MagazineType.Magazine,
                    false, "flip_ui", 2732,
                    sectionId = sectionId,
                    text = text,
                    visibility = magazineVisibility
                )
            }
        }

        fun bind(suggestedMagazineCreateItem: FlipUIItemView.FlipUICreateSuggestedMagazine) {
            // A color resource is accepted as a background resource, so the tile shows a plain
            // colored square.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.tileColorResId)
            text = itemView.context.getString(suggestedMagazineCreateItem.titleStringResId)
            titleTextView.text = text
            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility
            sectionId = suggestedMagazineCreateItem.currentSectionId
        }
    }

    /**
     * This holder is used for both the user's magazines and the community rows added later.
     */
    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_ui_item, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.titleTextView)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.descriptionTextView)
        private val backgroundImageView: ImageView by bindViewHolderView(this, R.id.imageView)

        fun bind(flipUIItem: FlipUIItemView.FlipUIItem) {
            with(itemView) {
                val context = getFlipboardActivity()
                val magazine = flipUIItem.magazine
                titleTextView.text = magazine.title
                // The visibility value's toString() is shown as the subtitle.
                descriptionTextView.text = magazine.magazineVisibility.toString()
                // The dark background fills the tile until the image has loaded, or wherever the
                // image does not cover it.
                backgroundImageView.setBackgroundColor(context.getColorCompat(R.color.black_lowest))
                ImageManager.newBuilder(context).load(magazine.image).into(backgroundImageView)

                // The listener is replaced on every bind, so it always captures this row's current
                // magazine.
                setOnClickListener {
                    // Only community rows are checked. A private profile is checked first, then an
                    // unconfirmed email. Either case shows a dialog and returns without calling
                    // flipInTo. If there is no "flipboard" account, userService is null and the
                    // email check is skipped.
                    if (magazine.feedType == "community") {
                        val user = FlipboardManager.instance.user
                        val userService: UserService? = user.getAccount("flipboard")?.getUserService()
                        if (user.privateProfile) {
                            AppPromptManager.showMakeProfilePublicDialog(context, "flip")
                            return@setOnClickListener
                        } else if (userService != null && !userService.getConfirmedEmail()) {
                            AppPromptManager.showEmailDialog(
                                context,
                                magazine.remoteid,
                                magazine.title,
                                userService.getEmail(),
                                "flip",
                                "flip_ui"
                            )
                            return@setOnClickListener
                        }
                    }
                    // Ordinary magazines, and communities that pass both checks, go straight to
                    // the caller.
                    flipInTo(magazine)
                }
            }
        }
    }

    companion object
}
