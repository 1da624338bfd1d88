/*
 * Backs a screen that either creates a new magazine or edits an existing one. The host sets the
 * public fields (section, magazine, resultLauncher, requestCode, addToHome and the rest) before
 * use, and the UI reads and writes the title, description and privacy through Compose state.
 * saveMagazine chooses the path: it edits when both magazine and section are set and creates
 * otherwise. Both paths raise the loading flag, call the Flipboard API, report through onComplete,
 * send RESULT_OK through resultLauncher on success, log usage events and clear the loading flag
 * whether the call succeeds or fails. onCleared resets the text fields and the privacy flag.
 */
package flipboard.galleNex

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import extensions.emptyToNull
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ObserverAdapter
import flipboard.gui.section.AvatarDrawables
import app.ads2.CacheManager
import io.reactivex.Observable

/**
 * Each dependency is a lambda, so it is evaluated on every call rather than once; the defaults
 * read the "flipboard" account and yield an empty string when that account or its field is
 * missing.
 */
class GalleNexViewModel(
    private val currentUserName: () -> String = {
        FlipboardManager.instance.user.getAccount("flipboard")?.name ?: ""
    },
    private val getAvatarUrl: () -> String = {
        FlipboardManager.instance.user.getAccount("flipboard")?.profileImageUrl ?: ""
    },
    private val getAvatarDrawable: (String, Int) -> Drawable = { name, sizePx ->
        AvatarDrawables.defaultAvatar(FlipboardManager.instance.appContext, name, sizePx)
    }
) : ViewModel() {
    // When this and magazine are both non-null, saveMagazine edits the magazine instead of
    // creating a new one; it is also the section passed to the edit usage events.
    var section: Section? = null
    // Forwarded unchanged to every logSectionEdit call.
    var methodEventData: UsageEvent.MethodEventData? = null
    // On success it receives requestCode with RESULT_OK; when it is null, no result is delivered.
    var resultLauncher: FlipboardActivity.ResultLauncher? = null
    var requestCode: Int = 0
    // When true, creation also adds the new magazine to favourites and puts the flag in the result
    // intent.
    var addToHome: Boolean = false
    var navFrom: String? = null
    /** The section id the dialog was opened for, used when [section] is not among the user's. */
    var remoteIdOverride: String? = null
    /** The topic a board is created under, when creating a board. */
    var rootTopicId: String? = null
    /** The title of the board being created, when creating a board. */
    var boardTitle: String? = null
    var origin: String? = null
    var coverUrl: String? = null
    var magazine: Magazine? = null
    // Captured once at construction, so getAuthorAvatarUrl() keeps returning the URL the user had
    // then, even if it later changes.
    private val defaultAvatarUrl: String = getAvatarUrl()

    // Held in Compose state so any composable reading magazineTitle recomposes when it is set;
    // TextRange(0) places the cursor at the start of the empty text.
    private val titleState = mutableStateOf(
        TextFieldValue("", TextRange(0))
    )

    private val descriptionState = mutableStateOf(
        TextFieldValue("", TextRange(0))
    )

    private val privateState = mutableStateOf(false)

    // Written only through setLoading and exposed read-only as isLoading.
    private val loadingState = mutableStateOf(false)

    /** The title field, as typed. */
    var magazineTitle: TextFieldValue
        get() = titleState.value
        set(value) {
            titleState.value = value
        }

    /** The description field, as typed. */
    var description: TextFieldValue
        get() = descriptionState.value
        set(value) {
            descriptionState.value = value
        }

    var isPrivate: Boolean
        get() = privateState.value
        set(value) {
            privateState.value = value
        }

    val isLoading: Boolean
        get() = loadingState.value

    /** The nav_from of the create-tap event. */
    val usageNavFrom: String?
        get() = navFrom

    /** The section the create tap came from. */
    val usageSectionId: String?
        get() = section?.remoteId ?: remoteIdOverride

    /** The target of the create tap: the root topic of a board, when there is one. */
    val usageTargetId: String?
        get() = rootTopicId

    /** The avatar shown while the author's image loads or when it has none. */
    val avatarFallback: Drawable
        get() = getAvatarDrawable(getAuthorDisplayName(false), AVATAR_SIZE_PX)

    /**
     * Shows the author's avatar when a magazine is set and its author is not the current user;
     * otherwise falls back to the current user's avatar ([defaultAvatarUrl] when [useDefault],
     * else the avatar the user has now).
     */
    fun getAuthorAvatarUrl(useDefault: Boolean = true): String {
        // Copied into a local so the null check can smart-cast the mutable property.
        val mag = magazine
        // If the magazine has no author, author?.userid is null, which differs from a non-null
        // current userid, so an authorless magazine takes this branch and returns "".
        return if (mag != null && mag.author?.userid != FlipboardManager.instance.user.userid) {
            mag.author?.authorImage?.smallestAvailableUrl ?: ""
        } else if (useDefault) {
            defaultAvatarUrl
        } else {
            getAvatarUrl()
        }
    }

    // Uses the same author test as getAuthorAvatarUrl; for a current user named "Alex" with no
    // foreign author it returns "Alex (You)", or "Alex" when withYouAppended is false.
    fun getAuthorDisplayName(withYouAppended: Boolean = true): String {
        val mag = magazine
        return if (mag != null && mag.author?.userid != FlipboardManager.instance.user.userid) {
            mag.author?.authorDisplayName ?: ""
        } else if (withYouAppended) {
            "${currentUserName()} (You)"
        } else {
            currentUserName()
        }
    }

    private fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    // Only magazine plus section edits; a magazine with a null section falls through to galleNex
    // and creates a new magazine.
    fun saveMagazine(onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        magazine?.let {
            val currentSection = section
            if (currentSection != null) {
                updateMagazine(
                    currentSection,
                    it,
                    onComplete
                )
            } else {
                galleNex(onComplete)
            }
        } ?: run {
            galleNex(onComplete)
        }
    }

    // Creates a magazine from the current title, description and privacy, stores it for the user
    // and, when addToHome is set, adds it to favourites before reporting success.
    private fun galleNex(onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        setLoading(true)
        val magazineVisibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        FlipboardManager.instance.flapClient.flipboardApi.galleNex(
            magazineTitle.text,
            emptyToNull(descriptionState.value.text),
            magazineVisibility.key
        ).subscribeOnIo()
            .map {
                // A response without a magazine becomes an error, which reaches doOnError and is
                // logged as a failed creation.
                it.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { responseMagazine ->
                FlipboardManager.instance.user.storeMagazine(responseMagazine)
                // The favourite call is chained into the stream, so if it fails, onComplete gets
                // the error even though the magazine was already stored by storeMagazine.
                if (addToHome) {
                    FavoritesRepository.addFavorite(
                        Section(
                            responseMagazine.remoteid.orEmpty(),
                            "magazine",
                            responseMagazine.title,
                            "flipboard",
                            null,
                            responseMagazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ), "magazine_creation"
                    ).map { responseMagazine }
                } else {
                    Observable.just(responseMagazine)
                }
            }
            .observeOnMain()
            .doOnError {
                // Failure is reported to the caller first and then logged with success 0 and no
                // description length.
                onComplete(null, it)
                MagazineMenuActions.logMagazineCreated(
                    magazineVisibility,
                    0,
                    magazineTitle.text,
                    null
                )
            }
            .doOnNext {
                // The result intent is built only when a launcher is set.
                resultLauncher?.let { launcher ->
                    val resultIntent = Intent().apply {
                        putExtra("magazine_id", it.remoteid)
                        putExtra("add_to_home", addToHome)
                    }
                    launcher.deliverResult(requestCode, Activity.RESULT_OK, resultIntent)
                }
                onComplete(it, null)
                // Logged with success 1; the description length is null when the new magazine has
                // no description.
                MagazineMenuActions.logMagazineCreated(
                    magazineVisibility,
                    1,
                    magazineTitle.text,
                    it.description?.length,
                    CacheManager.cacheKeyFor(it.remoteid),
                    it.title
                )
            }
            .doFinally {
                // doFinally runs after both success and error, so isLoading returns to false
                // either way.
                setLoading(false)
            }
            .subscribe(ObserverAdapter<Any>())
    }

    private fun updateMagazine(
        section: Section,
        magazine: Magazine,
        onComplete: (magazine: Magazine?, error: Throwable?) -> Unit
    ) {
        setLoading(true)
        // The field texts are read once before the request, so text typed while the request runs
        // affects neither what is saved nor the change checks.
        val newTitle = magazineTitle.text
        val newDescription = description.text
        // With title "Trips" changed to "Trips 2" and the description unchanged this is true, so
        // only edit_title_description is logged if privacy is also unchanged.
        val isContentUpdated = newTitle != magazine.title || newDescription != magazine.description
        val newMagazineVisibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val isPrivacyUpdated = newMagazineVisibility != magazine.magazineVisibility
        // The contributors-can-invite setting is sent back unchanged.
        FlipboardManager.instance.flapClient.flipboardApi.editMagazineSettings(
            magazine.magazineTarget,
            newMagazineVisibility.key,
            newTitle,
            newDescription,
            magazine.magazineContributorsCanInviteOthers
        )
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // A response with success false is not an Rx error, so it is turned into a
                // RuntimeException for onComplete and the local magazine is left untouched.
                if (it.success) {
                    // The local copy is updated and saved before the section refresh and the
                    // callbacks, so onComplete receives the edited magazine.
                    magazine.title = newTitle
                    magazine.description = newDescription
                    magazine.magazineVisibility = newMagazineVisibility
                    FlipboardManager.instance.user.saveMagazineLocally(magazine)
                    FeedUpdater.refreshSection(section, true, false)
                    trackEdits(section, 1, isContentUpdated, isPrivacyUpdated)
                    // The edit result carries only magazine_id, unlike the create result, which
                    // also carries add_to_home.
                    Intent().apply {
                        putExtra("magazine_id", magazine.remoteid)
                        resultLauncher?.deliverResult(requestCode, Activity.RESULT_OK, this)
                    }
                    onComplete(magazine, null)
                } else {
                    trackEdits(section, 0, isContentUpdated, isPrivacyUpdated)
                    onComplete(null, RuntimeException("Magazine Update Failed"))
                }
            }
            .doOnError {
                // Request errors are logged as failed edits in the same way as a success-false
                // response.
                trackEdits(section, 0, isContentUpdated, isPrivacyUpdated)
                onComplete(null, it)
            }
            .doFinally {
                setLoading(false)
            }
            .subscribe(ObserverAdapter<Any>())
    }

    // Logs up to two events, one per kind of change; when neither flag is set nothing is logged.
    // success is 1 or 0.
    private fun trackEdits(
        section: Section,
        success: Int,
        titleDescriptionEdits: Boolean,
        privacyEdits: Boolean
    ) {
        if (titleDescriptionEdits) {
            MagazineMenuActions.logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_title_description,
                methodEventData,
                magazineTitle.text,
                success
            )
        }
        if (privacyEdits) {
            MagazineMenuActions.logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_privacy,
                methodEventData,
                magazineTitle.text,
                success
            )
        }
    }

    // Only the title, description and privacy state are reset; the loading flag and the fields the
    // host set keep their values.
    override fun onCleared() {
        super.onCleared()
        titleState.value = TextFieldValue("", TextRange(0))
        descriptionState.value = TextFieldValue("", TextRange(0))
        privateState.value = false
    }

    private companion object {
        /** Size of the fallback avatar drawable, in pixels. */
        const val AVATAR_SIZE_PX = 96
    }
}
