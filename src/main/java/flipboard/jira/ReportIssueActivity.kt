/*
 * Collects an issue report from a form, files it in Jira and then uploads diagnostic attachments
 * to the new issue. The companion's startReportIssue puts the section id, the page items as JSON,
 * an optional source URL and an optional screenshot into the intent. onCreate wires the form: a
 * debounced reporter search, an area picker that decides which issue types are offered, and error
 * clearing on the text fields. On send, validateForm must pass before buildIssue runs. submitIssue
 * then creates the issue, and IssueSubmitter records its key in a Ref and uploads attachments.
 * Only after both calls finish does showSuccessDialog read that key.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import extensions.asJsonBody
import extensions.bindUi
import extensions.copyToClipboard
import extensions.getDrawableCompat
import util.hideKeyboard
import extensions.localeString
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindActivityView
import flipboard.gui.lazyStringFromContext
import flipboard.io.FavoritesRepository
import flipboard.io.RequestLogRepository
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.service.LanguageSettings
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs
import java.util.concurrent.TimeUnit
import json.fromJson
import json.toPrettyJson
import kotlin.jvm.internal.Ref
import logging.LogBuffer
import observers.SilentCompletableObserver
import rxutil.SilentObserver
import resources.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.jakewharton.rxbinding3.widget.textChanges
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import util.ImageLoader
import util.SessionLog
import util.bindToLifecycle
import util.bindToView
import util.withTitle
import util.withTitleText

class ReportIssueActivity : FlipboardActivity() {
    private val reporterTextInputLayout: TextInputLayout by bindActivityView(R.id.reporter_text_field)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.reporter_autocomplete_text_view)
    private val reporterChipGroup: ViewGroup by bindActivityView(R.id.reporter_chip_group)

    private val areaTextInputLayout: TextInputLayout by bindActivityView(R.id.area_text_field)
    private val areaAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.area_autocomplete_text_view)

    private val summaryTextInputLayout: TextInputLayout by bindActivityView(R.id.summary_text_field)

    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindActivityView(R.id.issue_type_autocomplete_text_view)
    private val summaryTextView: TextView by bindActivityView(R.id.summary_text_view)

    private val descriptionTextInputLayout: TextInputLayout by bindActivityView(R.id.description_text_field)
    private val descriptionTextView: TextView by bindActivityView(R.id.description_text_view)

    private val screenshotImageView: ImageView by bindActivityView(R.id.screenshot_image_view)

    private val backButton: View by bindActivityView(R.id.back_button)
    private val sendButton: View by bindActivityView(R.id.send_button)

    /**
     * Error text that validateForm puts on each required field found empty.
     */
    private val requiredMessage: String by lazyStringFromContext(R.string.error_required)

    /**
     * Looked up in onCreate from the section id extra. Stays null when no section matches, and
     * every section line in the description and the section attachment is then left out.
     */
    private var section: Section? = null
    /**
     * Set by selectReporter and cleared by the chip's close icon; validateForm requires it to be
     * non-null.
     */
    private var reporter: User? = null
    /**
     * Null until an area is picked. It decides the offered issue types and the project, component
     * and labels of the built issue.
     */
    private var selectedProject: JiraProject? = null
    private var screenshotUri: Uri? = null
    /**
     * Starts as BUG; updateIssueTypes resets it to BUG whenever the current project does not offer
     * it.
     */
    private var selectedIssueType: IssueType = IssueType.BUG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeBackEnabled = false
        // The extra holds whatever startReportIssue stored, which is the section's feed id.
        section = FlipboardManager.instance.user().findSectionById(intent.getStringExtra("extra_current_section_id"))

        setContentView(R.layout.report_issue_activity)

        // Other views
        backButton.setOnClickListener { onBackPressed() }

        // Reporter field
        reporterAutoCompleteTextView.textChanges()
            .debounce(500L, TimeUnit.MILLISECONDS)
            .switchMap(ReporterSearch)
            .bindUi()
            .doOnNext { userList ->
                if (userList.isEmpty()) {
                    // Text changes pass a 500 ms debounce and then go to ReporterSearch through
                    // switchMap, so a newer query discards an older pending result. Blank text or
                    // a failed search arrives here as an empty list, which removes the suggestions
                    // and the dropdown icon.
                    reporterAutoCompleteTextView.setAdapter(null)
                    reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                } else {
                    val users = userList.map { it.displayName }

                    reporterAutoCompleteTextView.setAdapter(
                        ArrayAdapter<String>(
                            this,
                            R.layout.simple_spinner_dropdown_item,
                            users
                        )
                    )
                    // The adapter was built by mapping userList in order, so a clicked position
                    // indexes the same user. The listener is replaced on each result, so it always
                    // refers to the latest list.
                    reporterAutoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
                        selectReporter(userList[position])
                    }
                    reporterAutoCompleteTextView.showDropDown()
                    reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                }
            }
            .bindToLifecycle(this)
            .subscribe(SilentObserver())

        // Restores the reporter that selectReporter saved last time. restored = true keeps it from
        // being written back to the preferences.
        globalSharedPrefs.getString("pref_key_previous_selected_reporter", null)
            .fromJson(User::class.java)
            ?.let { selectReporter(it, restored = true) }

        // Area
        areaAutoCompleteTextView.setAdapter(
            ArrayAdapter(
                this,
                R.layout.simple_spinner_dropdown_item,
                JiraProject.values().map { it.displayName }
            )
        )

        // When an area selection is made, the available issue types must be updated
        areaAutoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            areaTextInputLayout.error = null
            // The adapter was built from JiraProject.values() in the same order, so the position
            // maps straight to a project.
            selectedProject = JiraProject.values()[position]
            updateIssueTypes()
        }

        // Disable text editing on the area and type fields and keep the keyboard hidden
        areaAutoCompleteTextView.run {
            // With TYPE_NULL the field takes no typed text and works only as a picker. The focus
            // listener also hides any keyboard that is already showing.
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideKeyboard()
            }
        }
        issueTypeAutoCompleteTextView.run {
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideKeyboard()
            }
        }

        // On the first call selectedProject is null, so the list is BUG and TASK and the field
        // shows BUG.
        updateIssueTypes()

        // When the user enters data in the summary field, clear the error
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Same for description
        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The screenshot is optional. IssueSubmitter later turns this Uri into a File with toFile,
        // which accepts only file-scheme Uris.
        intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let { screenshotUri ->
            this.screenshotUri = screenshotUri
            screenshotImageView.setImageURI(screenshotUri)
        }

        sendButton.setOnClickListener {
            // buildIssue's checkNotNull calls depend on this check having passed first.
            if (validateForm()) {
                submitIssue(buildIssue())
            }
        }
    }

    /**
     * Changes to section content do not affect this screen.
     */
    override fun onPageContentChanged(section: Section, list: List<FeedItem>) = Unit

    override fun screenName() = "report_issue"

    /**
     * The back button and system back both ask for confirmation. Only the positive button finishes
     * the activity, and the form contents are then discarded.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this)
            .withTitle(R.string.exit_issue_title)
            .setMessage(R.string.exit_issue_message)
            .setPositiveButton(R.string.exit_issue_positive_button) { _, _ -> finish() }
            .setNegativeButton(R.string.exit_issue_negative_button, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Stores the reporter and saves it to preferences unless it is being restored. The text field
     * is then replaced by a single chip that can be removed.
     */
    private fun selectReporter(selectedReporter: User, restored: Boolean = false) {
        reporter = selectedReporter
        if (!restored) {
            globalSharedPrefs.edit()
                .putString("pref_key_previous_selected_reporter", selectedReporter.toString())
                .apply()
        }

        // Put up the chip
        reporterTextInputLayout.error = null
        reporterTextInputLayout.hideKeyboard()
        // Making the field unfocusable stops further typing while a chip is shown.
        reporterAutoCompleteTextView.isFocusable = false
        // A single space is blank, so the reporter search stream gets an empty list and the
        // suggestion dropdown is cleared.
        reporterAutoCompleteTextView.setText(" ")

        Chip(this).apply {
            // An avatar that is missing or blank under the "48x48" key falls back to the
            // placeholder. Otherwise the bitmap is loaded at 48x48 and set as the chip icon by
            // AvatarChipLoader, tied to the chip view's lifetime.
            val profilePicUrl = selectedReporter.avatarUrls.get("48x48")
            if (profilePicUrl.isNullOrBlank()) {
                chipIcon = this@ReportIssueActivity.getDrawableCompat(R.drawable.ic_default_avatar_placeholder)
            } else {
                ImageLoader.with(this@ReportIssueActivity)
                    .load(profilePicUrl)
                    .asBitmap()
                    .resize(48, 48)
                    .bindUi()
                    .doOnNext(AvatarChipLoader(this))
                    .bindToView(this)
                    .subscribe(SilentObserver())
            }

            text = selectedReporter.displayName
            isCloseIconVisible = true
            // Closing the chip undoes the selection: the reporter and its saved copy are cleared,
            // and the field can be focused and typed into again. setText(null) leaves the field
            // empty, so the search returns an empty list.
            setOnCloseIconClickListener {
                reporter = null
                globalSharedPrefs.edit().remove("pref_key_previous_selected_reporter").apply()
                reporterChipGroup.removeView(this)
                reporterAutoCompleteTextView.isFocusableInTouchMode = true
                reporterAutoCompleteTextView.setText(null)
            }

            // Clearing the group first keeps at most one reporter chip visible.
            reporterChipGroup.removeAllViews()
            reporterChipGroup.addView(this)
        }
    }

    // Submit the issue to Jira
    private fun submitIssue(issue: Issue) {
        // Shared mutable holder. IssueSubmitter writes the created key into it, and
        // showSuccessDialog reads it only after the whole chain completes. Before that its element
        // is unset.
        val issueKey = Ref.ObjectRef<String>()
        // Issue creation runs on the IO scheduler, and the attachment upload is chained after it
        // as a Completable. Results are moved to the main thread for the dialogs. Success requires
        // both calls to finish, and an error from either one takes the error path.
        FlipboardManager.instance.jiraClient().api().createIssue(issue)
            .subscribeOnIo()
            .flatMapCompletable(IssueSubmitter(issueKey))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // This runs when subscribe is called from the send click, so the progress dialog
                // opens on the main thread before the request starts.
                progressDialog()
                    .setMessage(R.string.issue_submit_in_progress)
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .show()
            }
            .doOnComplete { showSuccessDialog(issueKey) }
            .doOnError {
                MaterialAlertDialogBuilder(this)
                    .withTitle(R.string.issue_submit_error)
                    .setPositiveButton(R.string.error_dialog_button, null)
                    .setCancelable(false)
                    .show()
            }
            .doFinally { dismissProgressDialog() }
            .subscribe(SilentCompletableObserver())
    }

    /**
     * Builds the browse URL from the recorded key. The dialog's items have no listener of their
     * own; clicks are handled through the list view's listener, which is set after show(). Any
     * dismissal finishes the activity.
     */
    private fun showSuccessDialog(issueKey: Ref.ObjectRef<String>) {
        val jiraUrl = FlipboardManager.instance.jiraClient().browseUrl(issueKey.element)
        MaterialAlertDialogBuilder(this)
            .withTitleText("Success! Issue filed as ${issueKey.element}")
            .setItems(arrayOf<CharSequence>("Copy link", "View Jira"), null)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { finish() }
            .setCancelable(false)
            .show()
            .listView
            .setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    // The positions follow the order of the items array: 0 is "Copy link" and 1 is
                    // "View Jira".
                    0 -> {
                        copyToClipboard(jiraUrl)
                        toaster().show("Jira link copied to clipboard!")
                    }
                    1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                }
            }
    }

    private fun updateIssueTypes() {
        // Only the project whose id equals this literal offers FEATURE. Every other project, and
        // no selection at all, offers BUG and TASK.
        val issueTypes = if (selectedProject?.projectId == "13570") {
            listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
        } else {
            listOf(IssueType.BUG, IssueType.TASK)
        }

        // For example, if FEATURE is selected and the user switches to a project without it, the
        // type falls back to BUG.
        if (selectedIssueType !in issueTypes) {
            selectedIssueType = IssueType.BUG
        }

        issueTypeAutoCompleteTextView.setText(selectedIssueType.displayName)

        issueTypeAutoCompleteTextView.setAdapter(
            ArrayAdapter(
                this,
                R.layout.simple_spinner_dropdown_item,
                issueTypes.map { it.displayName }
            )
        )

        // The listener captures this call's issueTypes, which are the same list the adapter shows,
        // and it is replaced on every update.
        issueTypeAutoCompleteTextView.setOnItemClickListener { _, _, i, _ ->
            selectedIssueType = issueTypes[i]
        }
    }

    /**
     * Every check runs without stopping at the first failure, so all missing fields show their
     * error at once. The issue type is not checked because it always has a value.
     */
    private fun validateForm(): Boolean {
        var valid = true

        if (reporter == null) {
            reporterTextInputLayout.error = requiredMessage
            valid = false
        }

        if (selectedProject == null) {
            areaTextInputLayout.error = requiredMessage
            valid = false
        }

        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredMessage
            valid = false
        }

        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredMessage
            valid = false
        }

        return valid
    }

    /**
     * Only called after validateForm returns true, so the reporter and project are non-null here.
     */
    private fun buildIssue(): Issue {
        val reporter = checkNotNull(this.reporter)
        val project = checkNotNull(selectedProject)
        val issueType = selectedIssueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra("extra_source_url")
        val description = descriptionTextView.text

        // listOfNotNull drops the optional lines (source URL, partner ID, feed ID) when their
        // values are null. The trailing "\n\n" plus the "\n" separator leaves two blank lines:
        // "Crash" becomes "Crash\n\n\n[UID]: …".
        val descWithTechDetails = listOfNotNull(
            "$description\n\n",
            "[UID]: ${FlipboardManager.instance.user().uid}",
            "[Device Type]: Android,${if (FlipboardManager.instance.isTablet()) "tablet" else "phone"},${FlipboardManager.instance.deviceCategory()}",
            "[OS Version]: ${FlipboardManager.instance.osVersion()}",
            "[App Version]: ${FlipboardManager.instance.appVersion()}",
            "[Device Details]: ${FlipboardManager.instance.deviceManufacturer()},${FlipboardManager.instance.deviceModel()}",
            "[Locale]: ${resources.configuration.localeString()}",
            sourceUrl?.let { "[Source URL]: $it" },
            section?.partnerId()?.let { partnerId -> "[Partner ID]: $partnerId" },
            section?.feedId()?.let { feedId -> "[Feed ID]: $feedId" }
        ).joinToString(separator = "\n")

        // A component is sent only when the project has a componentId. Labels are sent only for
        // CLIENT, as "briefing" or "core" depending on the build.
        return Issue(
            IssueFields(
                project = Field(project.projectId),
                components = project.componentId?.let { listOf(Field(it)) },
                labels = when (project) {
                    JiraProject.CLIENT -> listOf(if (FlipboardManager.instance.isBriefingBuild()) "briefing" else "core")
                    else -> null
                },
                issueType = Field(issueType.id),
                reporter = Field(reporter.accountId),
                summary = summary,
                description = descWithTechDetails
            )
        )
    }

    // Records the created issue key and uploads the diagnostic attachments for it
    private inner class IssueSubmitter(val issueKey: Ref.ObjectRef<String>) :
        Function1<IssueResponse, Completable> {
        /**
         * Records the key before anything else so showSuccessDialog can read it. The last 200
         * request log entries are used twice: once in full and once filtered to ad API requests.
         */
        override fun invoke(issueResponse: IssueResponse): Completable {
            issueKey.element = issueResponse.key
            val history = RequestLogRepository.entries().takeLast(200)
            val api = FlipboardManager.instance.jiraClient().api()
            val networkManager = FlipboardManager.instance.networkManager()

            // Arguments are positional and must follow uploadAttachments' parameter order. Each
            // one is an optional body and is null when its source is absent, such as no section,
            // no items extra, no screenshot or a null JSON result.
            return api.uploadAttachments(
                issueResponse.key,
                FlipboardManager.instance.debugInfo().toPrettyJson()?.asJsonBody(),
                section?.let {
                    mapOf(
                        "inUserToc" to it.isInUserToc(),
                        "loading" to it.isLoading(),
                        "EOF" to it.isEOF(),
                        "actionRefresh" to it.actionRefresh(),
                        "toc_data" to it.tocData(),
                        "meta" to it.meta(),
                        "sidebar" to it.sidebar(),
                        "items" to it.items()
                    ).toPrettyJson()
                }?.asJsonBody(),
                intent.getStringExtra("extra_items_on_page")?.asJsonBody(),
                FlipboardManager.instance.user().userState()?.toPrettyJson()?.asJsonBody(),
                globalSharedPrefs.all.toPrettyJson()?.asJsonBody(),
                globalUserSharedPrefs.all.toPrettyJson()?.asJsonBody(),
                FavoritesRepository.favorites().toPrettyJson()?.asJsonBody(),
                history.toPrettyJson()?.asJsonBody(),
                history.filter { RequestLogEntry.isAdApiRequest(it.url) }.toPrettyJson()?.asJsonBody(),
                screenshotUri?.let { it.toFile().asRequestBody("image/*".toMediaType()) },
                LogBuffer.contents().toRequestBody("text/plain".toMediaType()),
                mapOf(
                    "connected" to networkManager.isConnected(),
                    "wifi" to networkManager.isWifi(),
                    "paused" to networkManager.isPaused(),
                    "network_type" to networkManager.networkType(),
                    "is_metered" to networkManager.isMetered(),
                    "reduce_data_use_setting" to networkManager.reduceDataUseSetting(),
                    "available" to networkManager.isAvailable()
                ).toPrettyJson()?.asJsonBody(),
                LanguageSettings.snapshot().toPrettyJson()?.asJsonBody(),
                SessionLog.dump()?.asJsonBody()
            )
        }
    }

    /**
     * Sets the loaded bitmap as the chip icon, using the chip's own resources for density.
     */
    private class AvatarChipLoader(val chip: Chip) : Function1<Bitmap, Unit> {
        override fun invoke(avatar: Bitmap) {
            chip.chipIcon = BitmapDrawable(chip.resources, avatar)
        }
    }

    companion object {
        /**
         * The source URL is stored only when the page has exactly one item, because of
         * singleOrNull. If the launch fails with a RuntimeException caused by
         * TransactionTooLargeException, it is retried once without the page items. Any other
         * failure, or a failure on the retry, is thrown to the caller.
         */
        @JvmStatic
        fun startReportIssue(
            context: Context,
            section: Section?,
            itemsOnPage: List<FeedItem>?,
            screenshotUri: Uri?
        ) {
            val intent = Intent(context, ReportIssueActivity::class.java).apply {
                putExtra("extra_current_section_id", section?.feedId())
                putExtra("extra_items_on_page", itemsOnPage?.toPrettyJson())
                putExtra("extra_source_url", itemsOnPage?.singleOrNull()?.sourceURL)
                putExtra("extra_screenshot_uri", screenshotUri)
            }
            try {
                context.startActivity(intent)
            } catch (e: RuntimeException) {
                if (e.cause !is TransactionTooLargeException) throw e
                // Retry without the (potentially large) page items payload
                intent.removeExtra("extra_items_on_page")
                context.startActivity(intent)
            }
        }
    }

    /**
     * Blank text yields an empty list without a network call. Otherwise users are searched by the
     * text.
     */
    private object ReporterSearch :
        (CharSequence) -> ObservableSource<out List<User>> {
        override fun invoke(newText: CharSequence): ObservableSource<out List<User>> =
            if (newText.isBlank()) {
                Observable.just(emptyList<User>())
            } else {
                // Inside switchMap, an error from a search would end the whole text-change stream.
                // Mapping it to an empty list keeps later searches working.
                FlipboardManager.instance.jiraClient().api().searchUsers(newText.toString())
                    .onErrorReturn(ReporterSearchFallback)
            }
    }

    private object ReporterSearchFallback :
        Function1<Throwable, List<User>> {
        /**
         * The throwable is ignored; a failed search behaves like a search with no matches.
         */
        override fun invoke(it: Throwable): List<User> = emptyList()
    }
}
