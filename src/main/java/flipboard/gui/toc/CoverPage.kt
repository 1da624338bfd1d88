/*
 * Shows the current user's cover stories section as one image and title, rebinds whenever that
 * section's feed finishes loading, and opens the section on tap. setup must run after the layout's
 * children exist, because bind reads the lazily found views.
 */
package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import util.bindTo
import util.unwrapContext

/**
 * The first page of the tablet table of contents: the user's cover stories, shown by the image
 * and title of the top story. A tap opens the cover stories feed.
 */
class CoverPage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Looked up on first use, so the lookup happens only once the page's children are inflated.
     */
    private val imageView: FLMediaView by lazy { findViewById(R.id.toc_cover_page_image) }
    private val titleView: TextView by lazy { findViewById(R.id.toc_cover_page_title) }

    /** Binds the page to the cover stories of the current user and keeps it current. */
    fun setup() {
        val section = FlipboardManager.instance.user.coverStories
        bind(section)
        // Each FeedEnd rebinds on the main thread, since bind touches views; errors are dropped by
        // the empty handler.
        section.feedEvents.events()
            .filter { it is Section.FeedEmission.FeedEnd }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .bindTo(this)
            .subscribe({ bind(section) }, { })
        setOnClickListener {
            // If the context doesn't unwrap to a FlipboardActivity, the tap does nothing.
            val activity = context.unwrapContext() as? FlipboardActivity ?: return@setOnClickListener
            SectionNavigator.fromSection(section).launchSection(activity, "toc_cover")
        }
    }

    private fun bind(section: Section) {
        // The section's cover item wins; without one the first item is used, and with no items the
        // page shows the section's own title and no image.
        val topItem = section.coverItem ?: section.items.firstOrNull()
        titleView.text = topItem?.title ?: section.displayTitle
        val image = topItem?.availableImage
        if (image != null) {
            ImageManager.newBuilder(context).load(image).into(imageView)
        } else {
            // Clearing keeps a previous image from staying after a rebind that has none.
            imageView.clear()
        }
    }
}
