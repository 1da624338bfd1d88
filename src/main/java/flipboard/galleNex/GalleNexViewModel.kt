package flipboard.galleNex

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import common.emptyToNull
import common.observeOnMain
import common.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ObserverAdapter
import app.ads2.CacheManager
import io.reactivex.Observable

/**
 * Backs both creating a new magazine and editing an existing one. Title, description, privacy and
 * loading are Compose state so the UI recomposes on change; the other fields are plain and set by
 * the caller.
 */
class GalleNexViewModel(
    private val currentUserName: () -> String,
    private val getAvatarUrl: () -> String,
    private val getAvatarDrawable: (String, Int) -> Drawable
) : ViewModel() {
    private var section: Section? = null
    private var methodEventData: UsageEvent.MethodEventData? = null
    private var resultLauncher: FlipboardActivity.ResultLauncher? = null
    private var requestCode: Int = 0
    private var addToHome: Boolean = false
    private var magazineTitle: String? = null
    private var description: String? = null
    private var origin: String? = null
    private var coverUrl: String? = null
    private var magazine: Magazine? = null
    /**
     * Taken once at construction, so later changes to the user's avatar are not picked up.
     */
    private val defaultAvatarUrl: String = getAvatarUrl()

    private val titleState = mutableStateOf(
        TextFieldValue("", TextRange(0))
    )

    private val descriptionState = mutableStateOf(
        TextFieldValue("", TextRange(0))
    )

    private val privateState = mutableStateOf(false)

    private val loadingState = mutableStateOf(false)

    fun getRequestCode(): Int {
        return requestCode
    }

    fun getResultLauncher(): FlipboardActivity.ResultLauncher? {
        return resultLauncher
    }

    fun isAddToHome(): Boolean {
        return addToHome
    }

    fun isLoading(): Boolean {
        return loadingState.value
    }

    /**
     * Shows the author's avatar when a magazine is set and its author is not the current user;
     * otherwise falls back to the current user's avatar.
     */
    fun getAuthorAvatarUrl(): String {
        val mag = magazine
        return if (mag != null && mag.author?.userid != FlipboardManager.instance.user.userid) {
            mag.author.authorImage.smallestAvailableUrl
        } else {
            defaultAvatarUrl
        }
    }

    /**
     * Same ownership rule as getAuthorAvatarUrl; with no magazine and a user named "Reader" this
     * returns "Reader (You)".
     */
    fun getAuthorDisplayName(withYouAppended: Boolean = true): String {
        val mag = magazine
        return if (mag != null && mag.author?.userid != FlipboardManager.instance.user.userid) {
            mag.author.authorDisplayName
        } else if (withYouAppended) {
            "${currentUserName()} (You)"
        } else {
            currentUserName()
        }
    }

    fun getTitleState(): TextFieldValue {
        return titleState.value
    }

    fun getMagazineTitle(): String? {
        return magazineTitle
    }

    fun isPrivate(): Boolean {
        return privateState.value
    }

    fun getDescription(): String? {
        return description
    }

    fun getCoverUrl(): String? {
        return coverUrl
    }

    fun getDescriptionState(): TextFieldValue {
        return descriptionState.value
    }

    /**
     * Edits only when both a magazine and its section are set; a magazine without a section is
     * saved as a new one.
     */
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

    fun setRequestCode(requestCode: Int) {
        this.requestCode = requestCode
    }

    fun setResultLauncher(resultLauncher: FlipboardActivity.ResultLauncher?) {
        this.resultLauncher = resultLauncher
    }

    fun setAddToHome(addToHome: Boolean) {
        this.addToHome = addToHome
    }

    fun setOrigin(origin: String?) {
        this.origin = origin
    }

    fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    fun setDescriptionState(descriptionState: TextFieldValue) {
        this.descriptionState.value = descriptionState
    }

    fun setMagazine(magazine: Magazine?) {
        this.magazine = magazine
    }

    fun setTitleState(titleState: TextFieldValue) {
        this.titleState.value = titleState
    }

    fun setMagazineTitle(magazineTitle: String?) {
        this.magazineTitle = magazineTitle
    }

    fun setMethodEventData(methodEventData: UsageEvent.MethodEventData?) {
        this.methodEventData = methodEventData
    }

    fun setPrivate(isPrivate: Boolean) {
        privateState.value = isPrivate
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setSection(section: Section?) {
        this.section = section
    }

    fun setCoverUrl(coverUrl: String?) {
        this.coverUrl = coverUrl
    }

    private fun galleNex(onComplete: (magazine: Magazine?, error: Throwable?) -> Unit) {
        setLoading(true)
        val magazineVisibility =
            if (isPrivate()) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        // The title is sent as typed, while an empty description is sent as null.
        FlipboardManager.instance.flapClient.flipboardApi.galleNex(
            getTitleState().text,
            emptyToNull(descriptionState.value.text),
            magazineVisibility.key
        ).subscribeOnIo()
            .map {
                // A response without a magazine becomes an error, so it reaches doOnError instead
                // of emitting null.
                it.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { responseMagazine ->
                FlipboardManager.instance.user.storeMagazine(responseMagazine)
                // When adding to home, the chain waits for the favorite to be stored and then
                // re-emits the same magazine, so downstream always receives the created magazine.
                if (isAddToHome()) {
                    FavoritesRepository.addFavorite(
                        Section(
                            responseMagazine.remoteid,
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
                // Runs on the main thread because observeOnMain comes first; the creation event is
                // logged with 0 for failure here and 1 for success below.
                onComplete(null, it)
                MagazineMenuActions.logMagazineCreated(
                    magazineVisibility,
                    0,
                    getMagazineTitle(),
                    null
                )
            }
            .doOnNext {
                // The caller's launcher gets the new id before onComplete runs.
                resultLauncher?.let { launcher ->
                    val resultIntent = Intent().apply {
                        putExtra("magazine_id", it.remoteid)
                        putExtra("add_to_home", isAddToHome())
                    }
                    launcher.deliverResult(requestCode, Activity.RESULT_OK, resultIntent)
                }
                onComplete(it, null)
                MagazineMenuActions.logMagazineCreated(
                    magazineVisibility,
                    1,
                    getMagazineTitle(),
                    it.description?.length,
                    CacheManager.cacheKeyFor(it.remoteid),
                    it.title
                )
            }
            .doFinally {
                // doFinally clears the flag after success, error or disposal alike.
                setLoading(false)
            }
            .subscribe(ObserverAdapter())
    }

    private fun updateMagazine(
        section: Section,
        magazine: Magazine,
        onComplete: (magazine: Magazine?, error: Throwable?) -> Unit
    ) {
        setLoading(true)
        val newTitle = getTitleState().text
        val newDescription = getDescriptionState().text
        // Computed before the request because the success path overwrites the magazine's fields
        // with the new values, after which every comparison would read as unchanged.
        val isContentUpdated = newTitle != magazine.title || newDescription != magazine.description
        val newMagazineVisibility =
            if (isPrivate()) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val isPrivacyUpdated = newMagazineVisibility != magazine.magazineVisibility
        FlipboardManager.instance.flapClient.flipboardApi.searchSections(
            magazine.magazineTarget,
            newMagazineVisibility.key,
            newTitle,
            newDescription,
            magazine.magazineContributorsCanInviteOthers
        )
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // A response with success false arrives here rather than in doOnError; the local
                // copy is changed only on success.
                if (it.success) {
                    magazine.title = newTitle
                    magazine.description = newDescription
                    magazine.magazineVisibility = newMagazineVisibility
                    FlipboardManager.instance.user.saveMagazineLocally(magazine)
                    FeedUpdater.refreshSection(section, true, false)
                    trackEdits(section, 1, isContentUpdated, isPrivacyUpdated)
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
                trackEdits(section, 0, isContentUpdated, isPrivacyUpdated)
                onComplete(null, it)
            }
            .doFinally {
                setLoading(false)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Logs one event per kind of change; when neither title/description nor privacy changed,
     * nothing is logged. A null magazineTitle is logged as an empty string.
     */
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
                magazineTitle ?: "",
                success
            )
        }
        if (privacyEdits) {
            MagazineMenuActions.logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_privacy,
                methodEventData,
                magazineTitle ?: "",
                success
            )
        }
    }

    /**
     * Resets the Compose form state when the ViewModel is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        titleState.value = TextFieldValue("", TextRange(0))
        descriptionState.value = TextFieldValue("", TextRange(0))
        privateState.value = false
    }
}
