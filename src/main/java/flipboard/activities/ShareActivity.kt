/*
 * Takes content shared into the app, turns it into a feed item and opens a flip composer for it.
 * onCreate reads the intent extras and resolves any stream Uri through the image cache: a cached
 * web link becomes text, a plain-text file is read into text, an image becomes a media path, and
 * uncached content is copied into a temporary file. The first URL found in the text, or else the
 * media path, goes to resolveAndShare, after a login step if sign-in is pending. resolveAndShare
 * reuses a matching item from the section or builds a new one, and shareFeedItem shows either a
 * bottom-sheet FlipUI or a FlipDialog depending on a settings flag. Dismissing either the sheet or
 * the dialog finishes the activity with no transition animation.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.data.models.Magazine
import flip.dialog.FlipComposeListener
import flip.FlipDialog
import flipboard.gui.FlipUI
import flipboard.gui.ToastUtil
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.board.MagazineUsageHelper
import flipboard.io.RecentMagazines
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.BrowserLauncher
import helpers.FileHelper
import helpers.ViewHelper
import okio.buffer
import okio.sink
import okio.source
import resources.R
import app.settings.FlipboardSettingsFragment
import sheet.OnDismissListener
import usage.UsageTracker
import util.AttributionFormatter
import app.ads2.CacheManager
import util.Logger
import app.ads2.SignIn
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {
    /**
     * A non-null url wins over mediaUri. An item in the section whose own or primary sourceURL
     * equals the url is shared as is; otherwise a new item carries the url and the referrer. With
     * no url, an "image" item is built from mediaUri, which onCreate only leaves non-null when it
     * holds a local path or a Uri string.
     */
    private fun resolveAndShare(section: Section?, mediaUri: String?, url: String?, referrerUrl: String?, navFrom: String) {
        val feedItem = if (url != null) {
            // Check if the URL is for a feed item, and if so, share that
            val feedItem = section?.items?.firstOrNull { it.sourceURL == url || it.primaryItem.sourceURL == url }
            if (feedItem != null) {
                shareFeedItem(section, feedItem, navFrom)
                return
            } else {
                FeedItem().apply {
                    sourceURL = url
                    this.referUrl = referrerUrl
                }
            }
        } else {
            FeedItem().apply {
                sourceURL = mediaUri
                type = "image"
            }
        }
        shareFeedItem(section, feedItem, navFrom)
    }

    /**
     * An item with a null sourceURL shows the invalid-link error instead of a composer.
     */
    private fun shareFeedItem(section: Section?, feedItem: FeedItem, navFrom: String) {
        if (feedItem.sourceURL != null) {
            if (FlipboardSettingsFragment.flags.isBottomSheetFlipEnabled()) {
                // The FlipUI callback collapses the sheet, and setShowSheetAction lets it expand
                // the sheet again.
                val flipUi = FlipUI(this, section, feedItem, null, navFrom, { hideSheetLayout() }, false)
                flipUi.setShowSheetAction { showSheetLayout() }
                // The soft keyboard is hidden whenever the sheet leaves EXPANDED. The listener
                // removes itself once the sheet reaches HIDDEN, so it does not outlive this share.
                bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state != BottomSheetLayout.State.EXPANDED) {
                            ViewHelper.hideSoftKeyboard(bottomSheetLayout)
                        }
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
                // The sheet work is posted to run on a later pass of the main thread rather than
                // inline. The dismiss listener is what finishes the activity when the sheet
                // closes.
                bottomSheetLayout.post {
                    bottomSheetLayout.setPeekSheetTranslation(0f)
                    bottomSheetLayout.addOnSheetDismissedListener(SheetDismissListener(this@ShareActivity))
                    bottomSheetLayout.showWithSheetView(flipUi.getView())
                }
            } else {
                // remoteId is read once and used for both the dialog's sectionId and the GalleNex
                // menu.
                val remoteId = section?.remoteId
                // Attribution falls back to sourceDomain when there is no author section title,
                // and plainText falls back to the primary item's text.
                FlipDialog.createWithArguments(
                    feedItem.sourceURL,
                    object : FlipComposeListener {
                        override fun onDismissed() {
                            finish()
                            overridePendingTransition(0, 0)
                        }

                        // For each magazine posted to, this records it as recent, refreshes its
                        // section if the user has one, marks magazines as changed, submits a usage
                        // event and shows a toast. The flint metric after the loop is tracked once
                        // per flip, not once per magazine.
                        override fun onFlipped(magazinesPosted: List<Magazine>, perspectiveEnabled: Boolean, maxFlipThoughtLength: Int) {
                            for (magazine in magazinesPosted) {
                                RecentMagazines.add(magazine.magazineTarget)
                                val user = FlipboardManager.instance.user
                                user.getSectionById(magazine.remoteId)?.also {
                                    FeedUpdater.refreshSection(it, false, false)
                                }
                                FlipboardManager.instance.user.setMagazinesChanged(true)
                                MagazineUsageHelper.createUsageEvent(
                                    magazine,
                                    false,
                                    section,
                                    feedItem,
                                    navFrom,
                                    null,
                                    perspectiveEnabled,
                                    maxFlipThoughtLength
                                ).submit(true)
                                // The format string receives the magazine title, so a flip into
                                // "Tech" shows the format filled with "Tech".
                                val format = getString(R.string.flipped_into_format)
                                ToastUtil.showMessage(this@ShareActivity, String.format(format, magazine.title))
                            }
                            // flint
                            feedItem.flintAd?.let { flintAd ->
                                flintAd.metricValues?.let { metricValues ->
                                    AdService.trackMetric(metricValues.flip, flintAd, true, false)
                                }
                            }
                        }

                        // The menu's result is passed through handleMagazineResult, which is what
                        // hands the created magazine id back to the composer.
                        override fun onGalleNex(onCreatedCallback: (String?) -> Unit) {
                            MagazineMenuActions.showGalleNexMenu(
                                this@ShareActivity,
                                false,
                                navFrom,
                                remoteId
                            ) { requestCode, _, data ->
                                handleMagazineResult(onCreatedCallback, requestCode, data)
                            }
                        }
                    },
                    imageUrl = feedItem.availableImage?.largestAvailableUrl,
                    title = feedItem.strippedTitle,
                    authorImageUrl = feedItem.flipAttributionItem?.authorImage?.largestAvailableUrl,
                    authorDisplayName = feedItem.flipAttributionItem?.authorDisplayName,
                    attribution = AttributionFormatter.format(
                        this,
                        feedItem.authorSectionLink?.title ?: feedItem.sourceDomain,
                        feedItem.authorDisplayName
                    ),
                    sectionId = remoteId,
                    type = feedItem.type,
                    plainText = feedItem.plainText ?: feedItem.primaryItem.plainText,
                    socialActivityId = feedItem.socialActivityId,
                    service = feedItem.service,
                    dateCreated = feedItem.dateCreated
                ).show(supportFragmentManager, "FlipDialog")
            }
        } else {
            // bad item
            getMessageHelper().showError(getString(R.string.share_invalid_link))
        }
    }

    /**
     * Any request code other than 1338 is ignored and the callback is never invoked.
     */
    private fun handleMagazineResult(onCreatedCallback: (String?) -> Unit, requestCode: Int, data: Intent?) {
        when (requestCode) {
            // Only request code 1338 carries a created magazine. Missing data gives a null id.
            1338 -> onCreatedCallback.invoke(data?.getStringExtra("magazine_id"))
        }
    }

    private fun hideSheetLayout() {
        bottomSheetLayout.dismissSheet()
    }

    private fun showSheetLayout() {
        bottomSheetLayout.expandSheet()
    }

    /**
     * Being inline with a lambda, the message string is built only when logging is enabled. The
     * tag is the bare base tag for the main logger, and otherwise the base tag followed by ": "
     * and the logger name.
     */
    private inline fun logInfo(message: () -> String) {
        if (log.isEnabled()) {
            Log.i(if (log === Logger.main) Logger.getTag() else Logger.getTag() + ": " + log.getName(), message())
        }
    }

    /**
     * Finishes the activity without an exit animation and then unregisters itself from the sheet.
     */
    class SheetDismissListener(private val activity: ShareActivity) : OnDismissListener {
        override fun onSheetDismissed(bottomSheetLayout: BottomSheetLayout) {
            activity.finish()
            activity.overridePendingTransition(0, 0)
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // super.onCreate may already have finished the activity, in which case no UI is set up.
        if (isFinishing) {
            return
        }

        // Without extras there is nothing to share, so onCreate returns early.
        val extras = intent.extras ?: return
        setOverlayMode(true)

        // An empty view serves as content; the sheet is shown over it with a transparent
        // background and no view transformer.
        setContentView(View(this))
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.setDefaultViewTransformer(null)

        // The section is looked up only when an id extra is present, and it stays null if the user
        // has no section with that id.
        val section = if (extras.containsKey("extra_section_id")) {
            flipboardManager.user.getSectionById(extras.getString("extra_section_id"))
        } else {
            null
        }
        // navFrom defaults to "other_app". The share event below is submitted only for custom-tab
        // shares or shares from outside the app.
        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        val fromCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false)
        val referrerUrl = extras.getString("flipboard.extra.refer.url")

        var text = extras.getString(Intent.EXTRA_TEXT)
        val extra = extras[Intent.EXTRA_STREAM]
        // EXTRA_STREAM may hold something other than a Uri; the safe cast turns that into null.
        val mediaUri = extra as? Uri
        logInfo { "User wants to share this text: $text" }
        logInfo { "and these are the extras: $extras" }
        if (fromCustomTab || navFrom == "other_app") {
            val feedType = section?.feedType
            UsageTracker.createShareEvent(feedType, navFrom).submit()
        }
        var mediaUrl: String? = null

        if (mediaUri != null) {
            logInfo { "User wants to share this URI: $mediaUri" }

            // find it in the image cache
            val filePathInCache = CacheManager.findCachedFilePath(mediaUri, this)
            // There are three cases: not cached (copy the content), cached as an http or https
            // link (treat it as text), or a local file (read it as text or use it as an image).
            when {
                filePathInCache == null -> {
                    // copy the content into a temporary file and share its path
                    try {
                        // The content is copied to a fixed "temp_file" in cacheDir, which each
                        // share overwrites. mediaUrl is set only after writeAll completes, so any
                        // exception leaves it null.
                        FileInputStream(contentResolver.openFileDescriptor(mediaUri, "r")?.fileDescriptor).source().buffer().use { source ->
                            val tempFile = File(cacheDir, "temp_file")
                            tempFile.sink().buffer().use { sink ->
                                sink.writeAll(source)
                                mediaUrl = tempFile.absolutePath
                            }
                        }
                    } catch (e: Exception) {
                        Logger.getDebugLogger().debugException(e)
                    }
                }
                // The cached link replaces any EXTRA_TEXT, so URL extraction below picks it up.
                filePathInCache.startsWith("http://") || filePathInCache.startsWith("https://") -> {
                    text = filePathInCache
                }
                else -> {
                    val file = File(filePathInCache)
                    val mimeType = FileHelper.getMimeType(file)
                    if (mimeType?.startsWith("text/plain", ignoreCase = true) == true) {
                        logInfo { "User wants to share a text file, trying to read it: $filePathInCache" }
                        // At most 10,000 characters are read in a single read call. A read that
                        // fills the buffer has its last slot replaced with an ellipsis; for
                        // example, a 12,000-character file becomes 9,999 characters plus "…".
                        val maxCharacterCount = 10_000
                        val buffer = CharArray(maxCharacterCount)
                        try {
                            BufferedReader(FileReader(file)).use { fileReader ->
                                val readCount = fileReader.read(buffer, 0, maxCharacterCount)
                                // append ellipsis if there is more to the message
                                if (readCount == maxCharacterCount) {
                                    buffer[maxCharacterCount - 1] = '\u2026'
                                }
                            }
                        } catch (e: IOException) {
                            Logger.getDebugLogger().debugException(e)
                        }
                        text = String(buffer)
                    } else {
                        logInfo { "User wants to share this image: $filePathInCache" }
                        // With the bottom-sheet flag on, the cached local path is shared;
                        // otherwise the original Uri string is used.
                        mediaUrl = if (FlipboardSettingsFragment.flags.isBottomSheetFlipEnabled()) {
                            filePathInCache
                        } else {
                            mediaUri.toString()
                        }
                    }
                }
            }
        }

        // find link
        val url: String? = if (text != null) {
            // Only the first URL found in the text is used, and it may come from EXTRA_TEXT, a
            // cached link or a text file.
            val linkUrls = BrowserLauncher.getUrlsFromText(text, 0)
            // get the first URL (if multiple)
            linkUrls.firstOrNull()
        } else {
            null
        }

        // Sharing needs either a URL or a media path; with neither, the error is shown and the
        // activity closes.
        if (url == null && mediaUrl == null) {
            getMessageHelper().showError(getString(R.string.share_invalid_link))
            finish()
        } else {
            // With a sign-in pending, sharing continues only if login or sign-up completes;
            // otherwise the activity finishes.
            if (SignIn.isPendingSignIn()) {
                AccountLoginActivity.startForResult(this, "flip_compose", LoginOptions(null)) { loginResult ->
                    if (loginResult.signUpOrLoginCompleted) {
                        resolveAndShare(section, mediaUrl, url, referrerUrl, navFrom)
                    } else {
                        finish()
                    }
                }
            } else {
                resolveAndShare(section, mediaUrl, url, referrerUrl, navFrom)
            }
        }
    }

    /**
     * Reports "share" as the page name for this activity.
     */
    override fun getPageName(): String = "share"
}
