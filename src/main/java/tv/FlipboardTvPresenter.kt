/*
 * Builds the TV home's views once in the constructor and refills the channel list on each resume
 * from the user's premium sections. The list shows the channels' titles, and the channels list
 * kept beside it maps a tapped position back to its section, which opens in SectionActivity.
 * resume and pause are meant to come in pairs. resume records the start time and sends an enter
 * event; pause sends the time spent since then as an exit event.
 */
package tv

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ads2.isPremium
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.tv.FlipboardTvTocActivity
import res.R.string as StringRes

/**
 * The TV home: the video channels (premium sections) the user follows, each opening its feed,
 * with ways to the local channels and to all channels. [showHeader] adds the screen's title
 * above. The list is read again on each [resume]; [pause] reports the time spent.
 */
class FlipboardTvPresenter(private val activity: FlipboardActivity, showHeader: Boolean) {

    private val channelList = ListView(activity)
    /**
     * Hidden until the first resume decides whether there are any channels.
     */
    private val emptyView = TextView(activity).apply {
        setText(StringRes.tv_home_no_channels)
        visibility = View.GONE
    }
    /**
     * Replaced on each resume; the click listener reads it when a tap happens, so taps match the
     * list on screen.
     */
    private var channels: List<Section> = emptyList()
    /**
     * 0 means no visit is in progress; otherwise it holds the elapsedRealtime milliseconds at
     * resume.
     */
    private var resumedAt = 0L

    /** The view of the TV home, to show as the screen's content. */
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // 16 dp in pixels, for example 32 at density 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        if (showHeader) {
            addView(TextView(activity).apply {
                setText(StringRes.tv_home_title)
                textSize = 24f
            })
        }
        addView(Button(activity).apply {
            setText(StringRes.tv_home_local_channels)
            setOnClickListener { FlipboardLocalTvActivity.launch(activity) }
        })
        addView(Button(activity).apply {
            setText(StringRes.tv_home_all_channels)
            setOnClickListener { FlipboardTvTocActivity.start(activity, NAV_FROM) }
        })
        addView(emptyView)
        // Height 0 with weight 1: the list fills whatever the header and buttons leave.
        addView(channelList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        // getOrNull ignores a position beyond the current channels.
        channelList.setOnItemClickListener { _, _, position, _ ->
            channels.getOrNull(position)?.let { section ->
                activity.startActivity(SectionActivity.createIntent(activity, section.remoteId, NAV_FROM, title = section.title))
            }
        }
    }

    /** The screen came to the front: shows the channels as they are now and reports the visit ([target], [from]). */
    fun resume(target: String?, from: String?) {
        channels = FlipboardManager.instance.user.sections.filter { it.isPremium }
        // A section without a title is shown by its remoteId.
        channelList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, channels.map { it.title ?: it.remoteId })
        emptyView.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // difference is a true duration.
        resumedAt = SystemClock.elapsedRealtime()
        // The enter event names this screen as its type and reports from, or target when from is
        // null, as where the visit came from.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, NAV_FROM)
            set(UsageEvent.CommonEventData.nav_from, from ?: target)
            submit()
        }
    }

    /** The screen left the front: reports the time spent on it. */
    fun pause() {
        // A pause without a matching resume, or a second pause, sends nothing.
        if (resumedAt == 0L) return
        // For example, a resume at 10000 ms and a pause at 25000 ms give 15000.
        val spent = SystemClock.elapsedRealtime() - resumedAt
        // Reset so the same visit is never reported twice.
        resumedAt = 0L
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, NAV_FROM)
            set(UsageEvent.CommonEventData.time_spent, spent)
            submit()
        }
    }

    companion object {
        /**
         * Used as the usage event type and as the nav-from value passed to the screens opened from
         * here.
         */
        private const val NAV_FROM = "flipboard_tv_home"
    }
}
