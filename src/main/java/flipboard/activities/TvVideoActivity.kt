package flipboard.activities

import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/**
 * The player of direct video streams (H.264 and the like) from the feed: plays the stream full
 * screen; the section and item it came from travel along for usage reports.
 */
class TvVideoActivity : VideoActivity() {

    override fun getUsageName(): String = "tv_video"

    override fun videoUrlOf(intent: Intent): String? = intent.getStringExtra(EXTRA_URL)

    companion object {
        const val EXTRA_URL = "extra_video_url"
        const val EXTRA_MIME_TYPE = "extra_mime_type"

        @JvmStatic
        fun createIntent(
            context: Context,
            videoUrl: String?,
            mimeType: String?,
            navFrom: String,
            originSectionId: String?,
            moreVideosSectionId: String?,
            feedItemId: String?,
            singleTop: Boolean,
            startMethod: String?,
            filter: UsageEvent.Filter?
        ): Intent = Intent(context, TvVideoActivity::class.java).apply {
            putExtra(EXTRA_URL, videoUrl)
            putExtra(EXTRA_MIME_TYPE, mimeType)
            putExtra("flipboard_nav_from", navFrom)
            putExtra("sid", originSectionId)
            putExtra("extra_more_videos_section_id", moreVideosSectionId)
            putExtra("extra_current_item", feedItemId)
            putExtra("extra_start_method", startMethod)
            putExtra("flipboard_filter", filter)
            if (singleTop) {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }
    }
}
