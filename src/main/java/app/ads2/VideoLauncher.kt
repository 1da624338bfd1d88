/*
 * Turns a video URL into an Intent and starts it, and launches ad videos in VideoActivity.
 * buildVideoIntent classifies the URL with VideoUrlClassifier and picks a target for each kind:
 * the in-app YouTube player, a vnd.youtube scheme intent, a view intent for web kinds, or
 * TvVideoActivity for native playback, with null when nothing fits. startVideo starts that intent
 * and records the item in view history, or shows an error toast. The two ad launchers build
 * VideoActivity intents directly; the animated one caches the item first and waits for a result.
 */
package app.ads2

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import app.ads2.VideoUrlClassifier.VideoUrlKind
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R.string as StringRes

object VideoLauncher {

    /**
     * Only builds the intent and never starts it. YOUTUBE_API and YOUTUBE_APP URLs without a v
     * query parameter, INVALID, and any unlisted kind all end in null.
     */
    @JvmStatic
    fun buildVideoIntent(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null,
        filter: UsageEvent.Filter? = null
    ): Intent? {
        if (videoUrl == null) return null

        // With a null item, the classifier gets null for the mime type, service and h264 URL, so
        // only the URL decides.
        val videoUrlKind = VideoUrlClassifier.classify(
            videoUrl = videoUrl,
            mimeType = videoItem?.getMimeType(),
            service = videoItem?.getService(),
            h264Url = videoItem?.h264URL
        )

        when (videoUrlKind) {
            VideoUrlKind.YOUTUBE_API -> {
                // A URL whose query holds v=abc yields abc. Without v this is null, and the branch
                // falls through to return null.
                val videoId = Uri.parse(videoUrl).getQueryParameter("v")
                if (videoId != null) {
                    val toExtra = Intent(context, YouTubePlayerActivity::class.java)
                    toExtra.putExtra("youtube_video_id", videoId)
                    toExtra.putExtra("sid", originSectionId)
                    if (videoItem != null) {
                        // The current-item extra is set only when an item exists.
                        toExtra.putExtra("extra_current_item", videoItem.idString)
                    }
                    toExtra.putExtra("flipboard_nav_from", navFrom)
                    toExtra.putExtra("flipboard_filter", filter)
                    toExtra.putExtra("log_usage", logUsage)
                    // Only preselected items record whether the launching context is a started
                    // FlipboardActivity. Any other context records false.
                    if (videoItem?.preselected == true) {
                        val fromActivity = context as? FlipboardActivity
                        toExtra.putExtra(
                            "launched_by_flipboard_activity",
                            fromActivity?.isStarted ?: false
                        )
                    }
                    val log = VideoHelper.log
                    // The main logger logs under the bare tag. Other loggers append ": " and their
                    // name.
                    if (log.isEnabled) {
                        Log.d(
                            if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "starting youtube player activity"
                        )
                    }
                    return toExtra
                }
            }
            VideoUrlKind.YOUTUBE_APP -> {
                val parsed = Uri.parse(videoUrl)
                val fallbackVideoId = parsed.getQueryParameter("v")
                if (fallbackVideoId != null) {
                    try {
                        // Builds a scheme intent carrying only the video id, for an external app
                        // to handle.
                        val videoURI = Uri.parse("vnd.youtube://$fallbackVideoId")
                        return Intent(Intent.ACTION_VIEW, videoURI)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            // Both web kinds open the original URL with ACTION_VIEW, so the system chooses the
            // handler.
            VideoUrlKind.YOUTUBE_WEBVIEW, VideoUrlKind.WEBVIEW -> {
                val videoURI = Uri.parse(videoUrl)
                return Intent(Intent.ACTION_VIEW, videoURI)
            }
            VideoUrlKind.NATIVE -> {
                // The item's h264 URL is used when present, otherwise the given URL.
                val i = TvVideoActivity.createIntent(
                    context,
                    videoItem?.h264URL ?: videoUrl,
                    videoItem?.mimeType,
                    navFrom,
                    originSectionId,
                    moreVideosSectionId,
                    feedItemId,
                    singleTop,
                    startMethod,
                    filter
                )
                return i
            }
            VideoUrlKind.INVALID -> {
                // Reports the URL as non-fatal, then falls through to return null.
                logNonFatal(
                    throwable = IllegalArgumentException("Invalid video URL"),
                    extra = "URL: $videoUrl"
                )
            }
            else -> {}
        }

        return null
    }

    /**
     * Takes the same parameters as buildVideoIntent. The caller gets no result, only the started
     * activity or an error toast.
     */
    @JvmStatic
    fun startVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null,
        filter: UsageEvent.Filter? = null
    ) {
        val intent = buildVideoIntent(
            context = context,
            originSectionId = originSectionId,
            moreVideosSectionId = moreVideosSectionId,
            feedItemId = feedItemId,
            videoItem = videoItem,
            videoUrl = videoUrl,
            navFrom = navFrom,
            logUsage = logUsage,
            singleTop = singleTop,
            startMethod = startMethod,
            filter = filter
        )

        if (intent != null) {
            // If no activity handles the intent, startActivity throws ActivityNotFoundException
            // and the view-history step does not run.
            context.startActivity(intent)
            // A feed video that starts playing goes into the user's view history.
            videoItem?.let { app.feed.holder.ViewHistoryHelper.createAndInsertViewHistoryItem(it) }
        } else {
            (context as? FlipboardActivity)?.toastHelper?.showError(context.getString(StringRes.video_unavailable))
        }
    }

    /**
     * Starts [VideoActivity] for an ad's video. When [section] is present its [Section.remoteId]
     * is passed along as the section id extra.
     */
    @JvmStatic
    fun launchAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Passes the ad's URL, metric values and orientation and does not wait for a result.
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("video_url", videoInfo.url)
        intent.putExtra("impressionValues", videoInfo.metric_values)
        intent.putExtra("extra_is_portrait", videoInfo.vertical)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        context.startActivity(intent)
    }

    /**
     * Starts [VideoActivity] for a result with a scale-up animation from [view].
     * [onResult] receives the data returned by the activity.
     */
    fun launchAdVideoAnimated(
        activity: FlipboardActivity,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        values: AdMetricValues?,
        isPortrait: Boolean,
        vastSeekTo: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit
    ) {
        // With a null item, nothing is cached and the feed_item_id extra is null.
        if (item != null) {
            FeedItemCache.putItem(section, item)
        }
        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", values)
        // Carries the caller's seek position and the fired-quartile flags into the activity.
        intent.putExtra("vast_seek_to", vastSeekTo)
        intent.putExtra("video_fired_imp", firedQuartileMetrics)
        intent.putExtra("extra_is_portrait", isPortrait)
        intent.putExtra("feed_item_id", item?.id)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        // Request code 101 marks this launch. The callback ignores its first two arguments and
        // forwards only the returned data. The scale-up animation starts at the view's top-left
        // corner and spans its full width and height.
        activity.launchActivityForResult(
            intent,
            101,
            { _, _, data -> onResult(data) },
            ActivityOptions.makeScaleUpAnimation(
                view,
                0,
                0,
                view.width,
                view.height
            ).toBundle()
        )
    }
}
