/*
 * Binds a magazine header row: cover image, title, subtitle, contributor line and a metric bar.
 * The bind call stores the cover item, and the attach listener then reads that item to refresh the
 * contributor text whenever the event bus reports that contributors loaded for the same section.
 * Metrics come from the cover item's cached commentary when it is still fresh. Otherwise they are
 * fetched and then posted to the main thread.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import app.ads2.SectionActionHandler
import util.bindTo
import app.ads2.contributorsText
import app.events.DefaultObserver
import extensions.colorOf
import app.extensions.observeOnMainThread
import app.extensions.setTextOrEmpty
import app.feed.video.CoverItemHolder
import flipboard.gui.ActivePageRecyclerViewWrapper.ActivePage
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        PackageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)),
        ActivePage {

    /**
     * Set by bind. The attach listener's filter and map read it, so bind must run before a
     * ContributorsLoaded event reaches this holder.
     */
    private lateinit var coverItem: CoverItemHolder<FeedItem>
    private val imageContainer: View = itemView.findViewById<View>(R.id.feed_header_magazine_image_container)
    private val headerImage: FLMediaView = itemView.findViewById<FLMediaView>(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById<TextView>(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById<TextView>(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById<TextView>(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById<MetricBar>(R.id.feed_header_magazine_metric_bar)

    init {
        metricBar.setUnselectedTextColor(itemView.context.colorOf(R.attr.lightGreyTransparent))

        authorView.setOnClickListener { actionHandler.openMagazineCover() }

        // A new event-bus subscription is built on each attach, tied to itemView through bindTo.
        // Detach does no work of its own.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Section.eventBus()
                        .changes()
                        .filter {
                            // Only contributor events for the section whose remote id matches the
                            // bound cover item pass, so headers of other magazines are not
                            // updated.
                            it is Section.SectionEvent.ContributorsLoaded
                            && it.section.remoteId == coverItem.sectionRemoteId
                        }
                        .distinct()
                        .map {
                            // Rebuilds the contributor list from the event's section and the cover
                            // item, the same way bind does.
                            AvatarDrawables.getContributorsList(it.section, coverItem.legacyItem)
                        }
                        .observeOnMainThread()
                        .doOnNext {
                            authorView.setTextOrEmpty(contributorsText(it, itemView.context))
                        }
                        .bindTo(itemView)
                        .subscribe(DefaultObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Do nothing
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws if the adapter hands this holder anything other than a
        // MagazineHeaderItem.
        val item = packageItem as MagazineHeaderItem
        coverItem = item.coverItem
        val context = itemView.context

        // The whole image container is hidden when the item asks for that or has no URL. If the
        // load fails, a fallback gradient is shown instead.
        if (item.isImageHidden || item.imageUrl == null) {
            // Visibility is set in both branches, because a recycled holder may still carry the
            // previous item's state.
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.newBuilder(context)
                    .load(item.imageUrl)
                    .intoObservable(headerImage)
                    .bindTo(itemView)
                    .observeOnMainThread()
                    .doOnError { headerImage.setImageResource(R.drawable.image_fallback_gradient) }
                    .subscribe(DefaultObserver())
        }

        titleView.text = item.title
        subtitleView.setTextOrEmpty(item.subtitle)

        // Sets the contributor text at once from the section passed in. The attach subscription
        // replaces it later if contributors load afterwards.
        val authors = AvatarDrawables.getContributorsList(section, coverItem.legacyItem)
        authorView.setTextOrEmpty(contributorsText(authors, itemView.context))

        val legacyItem = coverItem.legacyItem

        val metrics = legacyItem.commentary.profileMetrics

        // Cached metrics are used only when they exist and shouldFetchActivity says the activity
        // is still fresh at the current time. In every other case commentary is fetched by social
        // activity id. With no id, nothing is fetched and the metric bar is left unchanged.
        if (metrics != null && !legacyItem.shouldFetchActivity(System.currentTimeMillis())) {
            showMetrics(metrics)
        } else {
            val socialId = legacyItem.socialActivityId
            socialId?.let {
                FlipboardManager.instance.fetchCommentary(listOf(it)) {
                    val fetchedMetrics = it.profileMetrics
                    if (fetchedMetrics != null) {
                        // The fetch callback updates a view, so the update is posted to the main
                        // thread. Nothing is shown when the fetched commentary has no profile
                        // metrics.
                        FlipboardManager.instance.runOnMainThreadFunction {
                            showMetrics(fetchedMetrics)
                        }
                    }
                }
            }
        }
    }

    private fun showMetrics(metrics: List<Metric>) {
        // At most four metrics are shown. For example, six metrics show the first four, and two
        // metrics show both.
        metricBar.setMetrics(metrics.subList(0, Math.min(4, metrics.size))) { false }
    }
}
