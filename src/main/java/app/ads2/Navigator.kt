/*
 * Builds and starts intents for videos, web pages, items, sections and the app launch, and tags
 * each one with the navFrom extra so the opened screen knows where the user came from. Activities
 * are started through tryStart, which turns a missing handler into false instead of a crash. The
 * intent builders only return intents for the caller to start. Two flows act on sections directly:
 * the start-for-result pair adds the item to its section first, and openCreateFlip shows a
 * link-and-caption dialog, posts it on the io scheduler and reports the outcome to its callback on
 * the main thread.
 */
package app.ads2

import util.unwrapContext
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import flipboard.activities.LaunchActivity
import android.net.Uri
import flipboard.model.FeedItem

/** Opens content from feeds and ads in the screen that shows it. */
object Navigator {
    /** The extra that tells the opened screen where the user came from ("layout"...). */
    const val EXTRA_NAV_FROM = "extra_nav_from"

    /**
     * Plays the video [item] (its [FeedItem.sourceURL]) in a video player; [navFrom] names where
     * the user started it. Returns false when the item has no URL or no player is available.
     */
    @JvmStatic
    fun openVideo(activity: Activity, item: FeedItem, navFrom: String): Boolean {
        // sourceURL is preferred; h264URL is used only when sourceURL is null.
        val url = item.sourceURL ?: item.h264URL ?: return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            putExtra(EXTRA_NAV_FROM, navFrom)
        }
        return tryStart(activity, intent)
    }

    /**
     * Opens [item]: a video plays in the player [VideoLauncher] picks for it, anything else opens
     * its page. Returns false when nothing could show it.
     */
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, navFrom: String): Boolean {
        // Items that are not videos open their sourceURL as a page; a null or empty URL makes this
        // return false.
        if (!item.isVideo) return openWebView(activity, item.title, item.sourceURL, navFrom)
        VideoLauncher.startVideo(activity, null, null, item.idString, item, item.videoUrl, navFrom, true, false)
        // true is returned once the video launcher has been called; whether playback then starts
        // is not checked here.
        return true
    }

    /**
     * The intent that opens the item [itemId] of the section [sectionId]: its web page when the
     * item is among the section's items, else the app's home screen. [navFrom] names where the
     * user came from. The item and section ids ride along as extras.
     */
    @JvmStatic
    fun buildItemIntent(context: Context, itemId: String?, sectionId: String?, navFrom: String): Intent {
        // An unknown section or an item missing from it leaves item null, which leads to the
        // launch intent below.
        val item = flipboard.service.FlipboardManager.instance.user.findSection(sectionId)
            ?.items?.firstOrNull { it.id == itemId }
        val url = item?.sourceURL
        val intent = if (!url.isNullOrEmpty()) {
            // A non-empty url means item was found, so its title is available here.
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(EXTRA_TITLE, item.title)
        } else {
            intentFor(context, navFrom)
        }
        return intent.apply {
            putExtra(EXTRA_NAV_FROM, navFrom)
            putExtra("extra_item_id", itemId)
            putExtra("extra_section_id", sectionId)
            // Starting an activity from a context that is not an activity requires a new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** The extra holding the title for the page opened by [openWebView]. */
    const val EXTRA_TITLE = "extra_title"

    /**
     * Opens the web page [url] titled [title]; [navFrom] names where the user came from. Returns
     * false when there is no URL or nothing can show it.
     */
    @JvmStatic
    fun openWebView(activity: Activity, title: String?, url: String?, navFrom: String): Boolean {
        // A null or empty URL returns false without trying to start anything.
        if (url.isNullOrEmpty()) return false
        return tryStart(activity, webPageIntent(title, url, navFrom))
    }

    /**
     * Opens the web page [url] titled [title] from any [context] (a new task when the context is
     * not an activity); [navFrom] names where the user came from. Returns false when there is no
     * URL or nothing can show it.
     */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String): Boolean {
        // Activities take the openWebView path, without the new-task flag.
        if (context is Activity) return openWebView(context, title, url, navFrom)
        if (url.isNullOrEmpty()) return false
        // Other contexts need FLAG_ACTIVITY_NEW_TASK for the start to be allowed.
        return tryStart(context, webPageIntent(title, url, navFrom).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The intent that views the web page [url] titled [title], opened from [navFrom]. */
    private fun webPageIntent(title: String?, url: String, navFrom: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // A null title is put as a null extra.
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_NAV_FROM, navFrom)
        }

    /** Starts [intent] from [context]; false when nothing can handle it. */
    private fun tryStart(context: Context, intent: Intent): Boolean =
        try {
            // Only ActivityNotFoundException is caught; any other exception from the start
            // propagates to the caller.
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }

    /**
     * The intent that starts the app for the user: the first-launch cover page while the user is
     * new (first launch not finished), else the home screen; it tells the screen the user came
     * from [navFrom].
     */
    @JvmStatic
    fun intentFor(context: Context, navFrom: String): Intent {
        // New users get the first-launch cover screen, which receives navFrom only through the
        // extra.
        val intent = if (flipboard.service.FlipboardManager.instance.isNewUser) {
            Intent(context, flipboard.activities.FirstLaunchCoverActivity::class.java)
        } else {
            LaunchActivity.createIntent(context, navFrom)
        }
        // The extra is added on both branches, so every screen started from here can read it the
        // same way.
        return intent.apply { putExtra(EXTRA_NAV_FROM, navFrom) }
    }

    /**
     * The intent that opens the signed-in user's home (their table of contents), in a fresh task,
     * telling it the user came from [navFrom].
     */
    @JvmStatic
    fun createIntent(context: Context, navFrom: String): Intent =
        flipboard.home.TabletTocActivity.createIntent(context).apply {
            // Both this object's key and the activity's own key are set, so readers of either key
            // find navFrom.
            putExtra(EXTRA_NAV_FROM, navFrom)
            putExtra(flipboard.activities.FlipboardActivity.EXTRA_NAV_FROM, navFrom)
        }

    /** The extra telling the opened item screen to show the item's social card (comments) first. */
    const val EXTRA_OPEN_SOCIAL_CARD = "extra_open_social_card"

    /**
     * The intent that opens the item [itemId] of the section [sectionId]: the section's screen,
     * at that item; [openSocialCard] asks for its comments to show first. [navFrom] and [filter]
     * tell where the user came from.
     */
    @JvmStatic
    fun intentFor(
        context: Context,
        itemId: String?,
        sectionId: String,
        navFrom: String,
        openSocialCard: Boolean,
        filter: flipboard.toolbox.usage.UsageEvent.Filter?
    ): Intent =
        flipboard.activities.SectionActivity.createIntent(context, sectionId, navFrom, fromSocial = openSocialCard, filter = filter).apply {
            // A null itemId adds no item extra, and the section opens at its start.
            itemId?.let { putExtra(flipboard.gui.section.SectionNavigator.EXTRA_ITEM_ID, it) }
            // The flag is always written, so the screen can read false as well as true.
            putExtra(EXTRA_OPEN_SOCIAL_CARD, openSocialCard)
        }

    /**
     * Opens the social side of the user's account: the notifications of likes, comments and
     * follows, from [navFrom].
     */
    @JvmStatic
    fun openSocialCard(activity: Activity, navFrom: String) {
        val section = flipboard.service.FlipboardManager.instance.user.socialNotificationsSection
        // Launched with fromSocial set, pointing at the user's notifications section.
        flipboard.gui.section.SectionNavigator.from(section).launchSection(activity, navFrom, fromSocial = true)
    }

    /**
     * Starts [intent] (which shows [item] of [section]) from [activity] for a result with
     * [requestCode]; the section keeps the item so the opened screen finds it.
     */
    @JvmStatic
    fun startForResult(activity: Activity, item: FeedItem, section: flipboard.service.Section, intent: Intent, requestCode: Int) {
        // An item already in the section is not added a second time.
        if (section.findTocItem(item.id) == null) {
            section.addUniqueItems(listOf(item))
        }
        // The intent is started as given; this method changes only the section.
        activity.startActivityForResult(intent, requestCode)
    }

    /** As [startForResult], with the transition [options] (e.g. a scale-up from the tapped view). */
    @JvmStatic
    fun startForResultWithAnimation(
        activity: Activity,
        item: FeedItem,
        section: flipboard.service.Section,
        intent: Intent,
        requestCode: Int,
        options: android.os.Bundle?
    ) {
        // Same item check as startForResult, so both start paths see the same section contents.
        if (section.findTocItem(item.id) == null) {
            section.addUniqueItems(listOf(item))
        }
        activity.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Opens the magazine info dialog of [sectionId] (its contributors, invites, follow and share):
     * the user's own section when they follow it, else one made from the id. [context] must lead
     * to an activity; [navFrom] tells where the user came from.
     */
    @JvmStatic
    fun openContributors(context: Context, sectionId: String, navFrom: String) {
        // A context that doesn't unwrap to a FragmentActivity is ignored silently.
        val activity = context.unwrapContext() as? androidx.fragment.app.FragmentActivity ?: return
        // An existing section is reused; otherwise a magazine section is created from the id.
        val section = flipboard.service.FlipboardManager.instance.user.findOrCreateSection(sectionId, "magazine", null, null, null, false)
        // The fragment tag "magazine_info" names the dialog in the fragment manager.
        flipboard.gui.MagazineInfoDialog.create(section).show(activity.supportFragmentManager, "magazine_info")
    }

    /**
     * Lets the user post into the magazine [sectionId] (whose owner's profile is
     * [profileSectionLink]): a link and a caption are asked for and sent to the magazine.
     * [onResult] is told ([requestCode], RESULT_OK) once the post went in, RESULT_CANCELED when
     * the user gave up or the post failed.
     */
    @JvmStatic
    fun openCreateFlip(
        activity: flipboard.activities.FlipboardActivity,
        profileSectionLink: flipboard.model.FeedSectionLink?,
        sectionId: String,
        requestCode: Int,
        onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit
    ) {
        val user = flipboard.service.FlipboardManager.instance.user
        val section = user.findSection(sectionId)
        // The post goes to the section's magazine target when its metadata names one, else to the
        // section id itself.
        val target = section?.meta?.magazineTarget ?: sectionId
        // 16 dp in pixels: a density of 2.0 gives 32 px of padding on the top and sides.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val linkInput = android.widget.EditText(activity).apply {
            setHint(res.R.string.create_flip_link_hint)
            // The URI input type brings up a keyboard suited to typing links.
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        val captionInput = android.widget.EditText(activity).apply {
            setHint(res.R.string.create_flip_caption_hint)
        }
        val form = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(linkInput)
            addView(captionInput)
        }
        // The section's title is preferred, then the profile link's title, and the dialog has a
        // generic title when neither is set.
        val title = section?.title ?: profileSectionLink?.title
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(if (title.isNullOrBlank()) activity.getString(res.R.string.create_flip_title)
                else activity.getString(res.R.string.create_flip_title_format, title))
            .setView(form)
            .setPositiveButton(res.R.string.ok_button) { _, _ ->
                val url = linkInput.text.toString().trim()
                // Both fields are trimmed, so input that is only spaces counts as empty.
                val caption = captionInput.text.toString().trim()
                // With both fields empty nothing is sent, and the caller hears RESULT_CANCELED.
                if (url.isEmpty() && caption.isEmpty()) {
                    onResult(requestCode, Activity.RESULT_CANCELED, null)
                    return@setPositiveButton
                }
                flipboard.service.FlipboardManager.instance.flapClient.client
                    .composePost(caption, "flipboard", url.ifEmpty { null }, sectionId, listOf(target), emptyList())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext { response ->
                        if (response.success) {
                            // The result comes on the main thread because of observeOn, and a
                            // successful post returns an intent whose navFrom is "magazine_cover".
                            onResult(requestCode, Activity.RESULT_OK, Intent().putExtra(EXTRA_NAV_FROM, "magazine_cover"))
                        } else {
                            // A server answer without success shows the same toast as a failed
                            // request.
                            android.widget.Toast.makeText(activity, res.R.string.generic_error, android.widget.Toast.LENGTH_SHORT).show()
                            onResult(requestCode, Activity.RESULT_CANCELED, null)
                        }
                    }
                    .doOnError {
                        android.widget.Toast.makeText(activity, res.R.string.generic_error, android.widget.Toast.LENGTH_SHORT).show()
                        // The error is handled here, and the observer passed to subscribe receives
                        // it as well.
                        onResult(requestCode, Activity.RESULT_CANCELED, null)
                    }
                    .subscribe(app.events.DefaultObserver())
            }
            .setNegativeButton(res.R.string.cancel_button) { _, _ ->
                onResult(requestCode, Activity.RESULT_CANCELED, null)
            }
            .setOnCancelListener {
                // Back presses and touches outside the dialog land here; button presses don't
                // trigger the cancel listener, so each path reports a result only once.
                onResult(requestCode, Activity.RESULT_CANCELED, null)
            }
            .show()
    }
}
