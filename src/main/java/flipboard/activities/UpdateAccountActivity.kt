/*
 * Lets the signed-in user edit their display name, username, bio, avatar and private setting, and
 * save those to the profile. onCreate binds the views, copies the current account values into them
 * and hooks the text watchers and the username input's state callback to updateSaveButtonState.
 * That method enables the action-bar button only when the name, the bio and the username input are
 * all valid. Saving sends the trimmed values through FlipboardManager.updateProfile behind a
 * loading dialog. On success it copies them into the cached account and closes the screen; on
 * failure it shows a toast.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import dialogs.LoadingDialog
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindActivityView
import flipboard.gui.lazyIntegerFromContext
import flipboard.service.AppPromptManager
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import app.ads2.ActivityContextHelper
import app.ads2.Navigator
import res.R.attr as AttrRes
import res.R.color as ColorRes
import res.R.id as IdRes
import res.R.integer as IntegerRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import ui.getAttrColor
import extensions.getColorCompat
import observables.withSchedulers

class UpdateAccountActivity : FlipboardActivity() {
    private val nameEditText by bindActivityView<EditText>(IdRes.update_account_name)
    private val usernameEditText by bindActivityView<EditText>(IdRes.update_account_username)
    private val bioEditText by bindActivityView<EditText>(IdRes.update_account_bio)
    private val nameTextInput by bindActivityView<TextInputLayout>(IdRes.update_account_name_input)
    private val usernameTextInput by bindActivityView<UsernameTextInput>(IdRes.update_account_username_input)
    private val bioTextInput by bindActivityView<TextInputLayout>(IdRes.update_account_bio_input)
    private val privateToggleContainer by bindActivityView<View>(IdRes.update_account_private_container)
    private val privateToggleSwitch by bindActivityView<CompoundButton>(IdRes.update_account_private_switch)
    private val actionBarButton by bindActivityView<TextView>(IdRes.update_account_action_bar_button)
    /**
     * Read from the name_max_length integer resource; isUsernameValid compares the name field
     * against it.
     */
    private val usernameMaxLength by lazyIntegerFromContext(IntegerRes.name_max_length)
    private val bioMaxLength by lazyIntegerFromContext(IntegerRes.bio_max_length)

    /**
     * Assigned in onCreate once the avatar views exist; saveAccount reads its current avatarUrl.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    /**
     * Also shows or clears the too-long error on the bio input as a side effect.
     */
    private fun isBioValid(): Boolean {
        return if (bioEditText.getText().length > bioMaxLength) {
            bioTextInput.setError(getString(StringRes.error_too_long))
            false
        } else {
            bioTextInput.setError(null)
            true
        }
    }

    /**
     * Checks nameEditText: empty gives the required error, longer than usernameMaxLength gives the
     * too-long error, and only then is the error cleared and true returned.
     */
    private fun isUsernameValid(): Boolean {
        when {
            nameEditText.getText().length == 0 -> nameTextInput.setError(getString(StringRes.error_required))
            nameEditText.getText().length > usernameMaxLength -> nameTextInput.setError(getString(StringRes.error_too_long))
            else -> {
                nameTextInput.setError(null)
                return true
            }
        }
        return false
    }

    /**
     * Hands three callbacks to the privacy dialog. The first disables the container and the
     * switch, the second enables them again, and the third toggles the switch.
     */
    private fun onPrivateToggleChanged(buttonView: CompoundButton, isChecked: Boolean) {
        AppPromptManager.showPrivacyChangeDialog(this, isChecked, {
            privateToggleContainer.setEnabled(false)
            privateToggleSwitch.setEnabled(false)
        }, {
            privateToggleContainer.setEnabled(true)
            privateToggleSwitch.setEnabled(true)
        }, {
            privateToggleSwitch.toggle()
        })
    }

    private fun onSaveClicked(view: View) {
        saveAccount()
    }

    private fun onPrivateToggleContainerClicked(view: View) {
        // toggle() fires the switch's OnCheckedChangeListener, so tapping the row goes through
        // onPrivateToggleChanged just as tapping the switch does.
        privateToggleSwitch.toggle()
    }

    private fun onHelpClicked(view: View) {
        Navigator.openWebView(this, null, FlipboardManager.instance.resolveUrl(ConfigSettingStore.setting.accountHelpURLString), "profile")
    }

    private fun saveAccount() {
        // In read-only mode, a tap on save does nothing and gives no feedback.
        if (FlipboardManager.instance.isReadOnly()) {
            return
        }

        val username = usernameEditText.getText().toString().trim()
        val name = nameEditText.getText().toString().trim()
        val description = bioEditText.getText().toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        val dialog = LoadingDialog(this, StringRes.update_account_progress)
        // Cancelling only dismisses the dialog; the update request is not disposed here.
        dialog.setOnCancelListener { dismissDialog(it) }
        showDialog(dialog)

        // The account is only updated locally after the server call completes, and it gets the
        // same trimmed values that were sent.
        val observable = withSchedulers(FlipboardManager.instance.updateProfile(name, avatarUrl, description, username)).doOnComplete {
            val user = FlipboardManager.instance.user.getAccount("flipboard")
            if (user != null) {
                user.screenname = username
                user.name = name
                user.userService.setDescription(description)
                user.profileImageUrl = avatarUrl
            }
            dismissDialog(dialog)
            finish()
            afterFinish()
        }.doOnError {
            dismissDialog(dialog)
            // The toast text depends on connectivity at the moment of the error: a generic update
            // error when connected, and a no-network message otherwise.
            val message = if (FlipboardManager.instance.networkManager.isConnected()) {
                getString(StringRes.update_account_error_title)
            } else {
                getString(StringRes.error_no_network)
            }
            getToaster().showError(message)
        }

        // All handling happens in doOnComplete and doOnError. The empty error consumer keeps
        // RxJava from passing the error on as unhandled.
        ActivityContextHelper.bindToLifecycle(observable, this).subscribe({ }, { })
    }

    /**
     * Because && short-circuits, the bio check and its error text only run once the name is valid.
     */
    fun updateSaveButtonState() {
        val isEnabled = isUsernameValid() && isBioValid() && usernameTextInput.hasValidInput
        actionBarButton.setEnabled(isEnabled)
        actionBarButton.setTextColor(if (isEnabled) getAttrColor(this, AttrRes.enabledTextColor) else getColorCompat(this, ColorRes.disabled_text))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The base onCreate may already have finished the activity; in that case no views are set
        // up.
        if (isFinishing()) return

        setContentView(LayoutRes.activity_update_account)
        privateToggleSwitch.setOnCheckedChangeListener(this::onPrivateToggleChanged)
        actionBarButton.setOnClickListener(this::onSaveClicked)
        privateToggleContainer.setOnClickListener(this::onPrivateToggleContainerClicked)
        // Without a flipboard account there is nothing to edit, so the screen closes right away.
        val user = FlipboardManager.instance.user.getAccount("flipboard") ?: run {
            finish()
            return
        }

        val avatarEdit = findViewById<TextView>(IdRes.update_account_avatar_subtitle)
        avatarEdit.getPaint()?.setUnderlineText(true)
        val profileImage = findViewById<ImageView>(IdRes.update_account_avatar)
        avatarChooserComponent = AvatarChooser(this, profileImage, avatarEdit)

        // The watcher is added after the initial setText, so filling in the field does not trigger
        // a validation pass.
        nameEditText.setText(user.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        usernameEditText.setText(user.screenname)
        // Username validity is tracked by UsernameTextInput itself; this activity only reads
        // hasValidInput when the state changes.
        usernameTextInput.onStateChanged = { updateSaveButtonState() }
        bioEditText.setText(user.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        privateToggleSwitch.setChecked(FlipboardManager.instance.user.isPrivate)
        findViewById<View>(IdRes.update_account_help).setOnClickListener(this::onHelpClicked)
    }

    /**
     * Identifies this screen as account_update.
     */
    override fun getScreenName(): String {
        return "account_update"
    }
}
