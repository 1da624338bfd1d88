/*
 * Builds analytics events for flipping an item into a magazine and for tapping create. It also
 * converts the model magazine type into the magazine type used by the event builder, and sends the
 * user to magazine creation through either a dialog or an activity. createUsageEvent fills the
 * event but does not submit it in the code shown, and it tracks the item's ad flip metrics as a
 * side effect. recordCreateTap builds and submits its event in one step. The settings flag from
 * FlipboardSettingsFragment.isEnabled decides the route in both creation helpers: when it is off
 * they show the dialog, and when it is on they start the activity.
 */
package flipboard.gui.board

import app.settings.FlipboardSettingsFragment
import androidx.appcompat.app.AppCompatActivity
import com.flipboard.data.models.Magazine
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.io.MagazineIdParser
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.BrowserLauncher
import usage.UsageTracker
import app.ads2.toId
import app.gallenex.GalleNexDialog

object MagazineUsageHelper {
    fun createUsageEvent(
        magazine: Magazine,
        isPromotedItem: Boolean,
        section: Section?,
        feedItem: FeedItem,
        navFrom: String?,
        filter: UsageEvent.Filter?,
        hasCaption: Boolean,
        mentionsSize: Int
    ): UsageEvent {
        // The flip event starts with category item and action flip, tied to the given section and
        // feed item, and the fields below are added to it.
        val event = UsageTracker.createEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.flip,
            section,
            feedItem,
            null,
            -1
        )

        val magazineId = toId(magazine.remoteId)

        // Private magazines are reported as private_mag and all others as public_mag.
        event[UsageEvent.CommonEventData.type] = if (magazine.isPrivate) {
            UsageEvent.EventDataType.private_mag
        } else {
            UsageEvent.EventDataType.public_mag
        }

        event[UsageEvent.CommonEventData.magazine_name] = magazine.title
        event[UsageEvent.CommonEventData.magazine_category] = magazine.category.orEmpty()
        event[UsageEvent.CommonEventData.magazine_id] = magazineId
        event[UsageEvent.CommonEventData.refer_url] = feedItem.referUrl
        event[UsageEvent.CommonEventData.method] = if (hasCaption) {
            UsageEvent.EventDataMethod.with_caption
        } else {
            UsageEvent.EventDataMethod.without_caption
        }

        // The promoted field is set only for promoted items and is otherwise left out, not set to
        // false.
        if (isPromotedItem) {
            event[UsageEvent.CommonEventData.promoted] = true
        }

        // target_id is filled only when the item is itself a section that has a section object,
        // using that section's remote id.
        if (feedItem.isSection && feedItem.section != null) {
            event[UsageEvent.CommonEventData.target_id] = feedItem.section.remoteid
        }

        // number_items is the size of the current user's section list when the event is built, not
        // anything about the magazine.
        event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.sections.size

        // The mentions count is what gets reported as tap_count.
        event[UsageEvent.CommonEventData.tap_count] = mentionsSize

        event[UsageEvent.CommonEventData.nav_from] = navFrom

        if (filter != null) {
            event[UsageEvent.CommonEventData.filter] = filter
        }

        // Ad flip tracking happens while the event is built, so each call with an ad-backed item
        // tracks once more, whether or not the event is ever submitted.
        feedItem.adMetricValues?.let { metrics ->
            AdService.track(metrics.flip, feedItem.flintAd, true, false)
        }

        // Only default magazines get a magazine_type, made from the title with the "default_"
        // prefix through BrowserLauncher.withPrefix.
        if (magazine.isDefault) {
            event[UsageEvent.CommonEventData.magazine_type] =
                BrowserLauncher.withPrefix("default_", magazine.title)
        }
        return event
    }

    /**
     * Returns null, and builds no event and tracks no ad metrics, when the model magazine cannot
     * be converted by toMagazine.
     */
    fun createUsageEventFromModel(
        magazine: flipboard.model.Magazine,
        isPromotedItem: Boolean,
        section: Section?,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?,
        hasCaption: Boolean,
        mentionsSize: Int
    ) = magazine.toMagazine()?.let {
        createUsageEvent(it, isPromotedItem, section, feedItem, navFrom, filter, hasCaption, mentionsSize)
    }

    /**
     * The result is null if the remote id, service, magazine target, visibility key or author user
     * id is missing. Title and description fall back to empty strings, and the image uses the
     * small image URL first and imageURL second. For example, a model magazine with every field
     * set except an author yields null.
     */
    fun flipboard.model.Magazine.toMagazine(): Magazine? = Magazine(
        title ?: "",
        remoteid ?: return null,
        service ?: return null,
        magazineTarget ?: return null,
        description ?: "",
        (image?.smallURL ?: imageURL),
        magazineDateCreated,
        MagazineIdParser.parseId(magazineTarget),
        magazineVisibility?.key ?: return null,
        magazineCategory,
        magazineIsDefault,
        author?.userid ?: return null
    )

    /** [magazine] in the form of the magazine screens (see the extension [toMagazine]); null when it can't be. */
    @JvmName("magazineFromModel")
    fun toMagazine(magazine: flipboard.model.Magazine): Magazine? = magazine.toMagazine()

    /**
     * The magazine type is passed only on the activity route, since the dialog is created without
     * it. The dialog is shown with the fragment tag "CreateMag".
     */
    fun showGalleNexDialog(
        activity: AppCompatActivity,
        magazineType: CreateCustomMagazineActivity.MagazineType,
        addToHome: Boolean,
        navFrom: String,
        requestCode: Int,
        rootTopicId: String?,
        title: String?,
        sectionId: String?,
        text: String?,
        visibility: MagazineVisibility?
    ) {
        // The flag is checked on every call, so the route can change between calls when the
        // setting changes.
        if (!FlipboardSettingsFragment.isEnabled()) {
            GalleNexDialog.createInstance(
                addToHome,
                navFrom,
                requestCode,
                rootTopicId,
                title,
                sectionId,
                text,
                visibility,
            ).show(activity.supportFragmentManager, "CreateMag")
        } else {
            CreateCustomMagazineActivity.start(
                activity,
                magazineType,
                addToHome,
                navFrom,
                requestCode,
                rootTopicId,
                title,
                sectionId,
                text,
                visibility
            )
        }
    }

    /**
     * Unlike showGalleNexDialog, this forwards resultListener and starts the activity for a
     * result. Visibility defaults to public. [sectionId] is the section the new magazine is made
     * from and [text] the title it starts with.
     */
    fun launchGalleNex(
        activity: FlipboardActivity,
        magazineType: CreateCustomMagazineActivity.MagazineType,
        addToHome: Boolean,
        navFrom: String,
        requestCode: Int,
        rootTopicId: String? = null,
        title: String? = null,
        sectionId: String? = null,
        text: String? = null,
        visibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
        resultListener: FlipboardActivity.ActivityResultListener? = null
    ) {
        // Both routes receive resultListener, so the caller is notified the same way whichever
        // route the flag selects.
        if (!FlipboardSettingsFragment.isEnabled()) {
            GalleNexDialog.createInstance(
                addToHome,
                navFrom,
                requestCode,
                rootTopicId,
                title,
                sectionId,
                text,
                visibility,
                resultListener
            ).show(activity.supportFragmentManager, "CreateMag")
        } else {
            CreateCustomMagazineActivity.startForResult(
                activity,
                magazineType,
                addToHome,
                navFrom,
                requestCode,
                rootTopicId,
                title,
                sectionId,
                text,
                visibility,
                resultListener
            )
        }
    }

    /**
     * Submits a magazine tap_create event at once. It records the given ids, the nav source and
     * the current number of user sections, and any of these may be null except the section count.
     */
    fun recordCreateTap(sectionId: String?, targetId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usageEvent[UsageEvent.CommonEventData.section_id] = sectionId
        usageEvent[UsageEvent.CommonEventData.target_id] = targetId
        usageEvent[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.sections.size
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent.submit()
    }
}
