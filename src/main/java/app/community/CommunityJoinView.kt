/*
 * Builds the dialog that asks a user to complete a profile (full name, bio, avatar) before joining
 * a community section. Construction inflates the layout, puts the section's display title into the
 * heading and description, prefills the fields from the "flipboard" account, and wires the text
 * fields and avatar chooser to updateJoinButton. A button tap runs submitProfile, which sends the
 * profile update. Only after that succeeds does saveProfileAndJoin copy the values into the local
 * account and request the join. finishJoin then hides progress and reports the outcome.
 */
package app.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.events.DefaultObserver
import flipboard.activities.FlipboardActivity
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import com.rengwuxian.materialedittext.validation.METValidator
import util.bindTo
import util.formatWith
import extensions.observeOnMain
import util.resolveColor
import io.reactivex.schedulers.Schedulers

/**
 * navFrom is only passed through to the join_group usage event; joinSuccess runs only when the
 * join request emits a result.
 */
class CommunityJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView = contentView.findViewById<TextView>(R.id.community_group_join_title)
    private val descriptionView = contentView.findViewById<TextView>(R.id.community_group_join_description)
    private val avatarView = contentView.findViewById<ImageView>(R.id.community_group_join_avatar)
    private val fullNameField = contentView.findViewById<FLEditText>(R.id.community_group_join_full_name)
    private val bioField = contentView.findViewById<FLEditText>(R.id.community_group_join_bio)
    private val joinButton = contentView.findViewById<IconButton>(R.id.community_group_join_button)

    /**
     * The chooser's callback re-checks the button state whenever the avatar changes, the same as
     * typing in either field.
     */
    private var avatarPicker = AvatarChooser(activity, avatarView) { updateJoinButton() }

    /**
     * Both limits apply to the trimmed text, and only inside the field validators below.
     */
    private val fullNameMaxLength = activity.resources.getInteger(R.integer.max_profile_field_length_accounts)
    private val bioMaxLength = activity.resources.getInteger(R.integer.max_profile_field_length_others)

    init {
        val title = activity.resources.getString(R.string.community_join_modal_title)
        titleView.text = title.formatWith(section.displayTitle)
        val description = activity.resources.getString(R.string.community_join_modal_description)
        descriptionView.text = description.formatWith(section.displayTitle)
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }
        val flipboardManager = FlipboardManager.instance
        // If there is no such account the fields start without prefilled values, and a later tap
        // on the button does nothing.
        val account = flipboardManager.user.getAccount("flipboard")
        fullNameField.setText(account?.name)
        fullNameField.addTextChangedListener(textWatcher)
        // Trimmed length decides validity. For example, with a limit of 40, "  Ann  " trims to 3
        // and passes, while all-spaces trims to 0 and fails with the empty-name message.
        fullNameField.setValidator(object : METValidator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                val length = charSequence.trim().length
                return when {
                    length == 0 -> {
                        errorMessage = activity.resources.getString(R.string.validation_error_username)
                        false
                    }
                    length > fullNameMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.validation_error_max_chars_toast)
                        false
                    }
                    else -> true
                }
            }
        })
        bioField.setText(account?.userService?.description)
        bioField.addTextChangedListener(textWatcher)
        // Same rules as the name field, but checked against bioMaxLength; an empty bio reuses the
        // username error string.
        bioField.setValidator(object : METValidator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                val length = charSequence.trim().length
                return when {
                    length == 0 -> {
                        errorMessage = activity.resources.getString(R.string.validation_error_username)
                        false
                    }
                    length > bioMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.validation_error_max_chars_toast)
                        false
                    }
                    else -> true
                }
            }
        })
        // Runs once up front so prefilled values set the button's colour and enabled state before
        // any edit.
        updateJoinButton()
        joinButton.setOnClickListener {
            submitProfile(navFrom)
        }
    }

    private fun submitProfile(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // The account is read again at submit time rather than kept from construction.
        val account = flipboardManager.user.getAccount("flipboard") ?: return
        val fullName = fullNameField.text?.trim()?.toString()
        val bio = bioField.text?.trim()?.toString()
        val avatarUrl = avatarPicker.avatarUrl

        // Puts the button into its loading state; hideProgress undoes it on update failure here,
        // or in finishJoin after a join attempt.
        joinButton.setLoadingText(activity.resources.getString(R.string.join_button))
        // once the profile update has gone through, store it locally and join the community
        flipboardManager.updateProfile(fullName, avatarUrl, bio, account.screenname).observeOnMain()
                .bindTo(activity)
                .doOnNext {
                    // The join is attempted only after the server accepts the profile update, so a
                    // failed update never joins.
                    saveProfileAndJoin(account, fullName, bio, avatarUrl, flipboardManager, navFrom)
                }.doOnError {
                    joinButton.hideProgress()
                    activity.toaster.show(activity.resources.getString(R.string.updating_profile_failed_message))
                }
                .subscribe(DefaultObserver())
    }

    private fun saveProfileAndJoin(
            flipboardAccount: Account, fullName: String?,
            bio: String?, avatarUrl: String?,
            flipboardManager: FlipboardManager,
            navFrom: String
    ) {
        // This event always uses the fixed nav_from "complete_profile_modal"; the caller's navFrom
        // goes only into the join event.
        var usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usageEvent[UsageEvent.CommonEventData.type] = section.feedType
        usageEvent[UsageEvent.CommonEventData.method] = "save_profile"
        usageEvent[UsageEvent.CommonEventData.section_id] = section.remoteId
        usageEvent[UsageEvent.CommonEventData.nav_from] = "complete_profile_modal"
        usageEvent.submit()

        // update local state
        flipboardAccount.run {
            name = fullName
            userService?.description = bio
            profileImageUrl = avatarUrl
        }

        // set to 1 once the join went through; reported with the join event
        var success = 0
        // The request runs on the IO scheduler and results arrive on the main thread. doFinally
        // runs after both success and error, so progress is always cleared. If the stream
        // completes without emitting, success stays 0.
        flipboardManager.flapClient.communityService
                .joinCommunity(section.meta.joinTarget)
                .subscribeOn(Schedulers.io())
                .bindTo(activity)
                .observeOnMain()
                .doOnNext {
                    joinSuccess()
                    success = 1
                }.doOnError {
                    activity.toaster.show(activity.resources.getString(R.string.community_join_error))
                }.doFinally {
                    finishJoin(success, navFrom)
                }.subscribe(DefaultObserver())
    }

    /**
     * Hides progress and logs a join_group event with the 0/1 outcome and the original navFrom.
     */
    private fun finishJoin(success: Int, navFrom: String) {
        joinButton.hideProgress()
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
        usageEvent[UsageEvent.CommonEventData.type] = section.feedType
        usageEvent[UsageEvent.CommonEventData.section_id] = section.remoteId
        usageEvent[UsageEvent.CommonEventData.success] = success
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent.submit()
    }

    private fun updateJoinButton() {
        // Whitespace-only text counts as blank. Only blankness and an avatar URL gate the button;
        // the length limits are left to the validators' error messages.
        val accountsValid = !fullNameField.text.isNullOrBlank()
                && !bioField.text.isNullOrBlank()
                && avatarPicker.avatarUrl != null
        val buttonTextColor = if (accountsValid) {
            R.color.on_color_accounts_textbox_selected
        } else {
            R.color.on_color_accounts_textbox_unselected
        }
        joinButton.setTextColor(activity.resolveColor(buttonTextColor))
        joinButton.isEnabled = accountsValid
    }
}
