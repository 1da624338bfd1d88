/*
 * Runs a multi-page account login and sign-up screen: a ViewFlipper switches between a buttons
 * page, an email/password page, a login-link "check your email" page and an account-details page,
 * while AccountLoginViewModel keeps the current page and the email page's input mode so they
 * outlive activity recreation. Text watchers validate the fields as they change and turn the next
 * buttons on or off. Submitting the email page first asks the user service whether the email or
 * username exists, which picks the sign-up or login password mode, and a second submit signs in or
 * signs up through SignIn. SSO buttons go through SignInManager, whose results come back through
 * onSignInSuccess and the AuthListener callbacks. An existing account finishes at once, while a
 * new one moves to the details page, whose profile update then calls finishWithResult; the
 * companion object builds the launching intents whose extras onCreate reads.
 */
package flipboard.activities

import account.AccountEvents
import app.login.LoginResult as AccountLoginResult
import account.ExistingAccountLoginEvent
import account.LoginEvent
import account.NewAccountLoginEvent
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import core.R
import util.formatWith
import util.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.gui.AuthPatterns
import flipboard.gui.AvatarChooser
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.ToastHelper
import flipboard.gui.UsernameTextInput
import flipboard.gui.Validator
import flipboard.gui.bindActivityView
import flipboard.gui.lazyColorFromContext
import flipboard.gui.lazyIntegerFromContext
import flipboard.gui.lazyStringFromContext
import flipboard.gui.section.AvatarDrawables
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.ConfigSettingProvider
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.regex.Pattern
import rx.ObserverAdapter
import signin.SignInManager
import signin.SignInResultListener
import signin.CoreActionType
import util.AuthenticationTracker
import util.LoginUsageTracker
import app.ads2.Navigator
import app.ads2.SignIn
import util.bindToLifecycle
import app.util.setTitleText

/**
 * Account login and signup flow.
 *
 * On launch, the buttons page (see [LoginPage.BUTTONS]) is displayed.
 * When the user chooses to proceed with email sign-in, the page which handles email and password login
 * is displayed (see [LoginPage.EMAIL_INPUT]).
 * When a user successfully creates an account, the email page transitions to the account details page
 * (see [LoginPage.DETAILS_INPUT]) to enter additional information.
 */
class AccountLoginActivity : BaseLoginActivity(), SignIn.AuthListener, SignInResultListener {

    /** sliding content container */
    private val contentLayout: View by bindActivityView(R.id.account_login_view_flipper)

    /** top-level flip container for switching between login pages */
    private val viewFlipper: ViewFlipper by bindActivityView(R.id.account_login_view_flipper)

    /** from page 1 - skip button */
    private val skipButton: View by bindActivityView(R.id.account_login_buttons_skip)

    /** from page 1 - screen title */
    private val buttonsHeaderTextView: TextView by bindActivityView(R.id.account_login_buttons_header)

    /** from page 1 - screen subtitle */
    private val buttonsSubheaderTextView: TextView by bindActivityView(R.id.account_login_buttons_subheader)

    /** from page 1 - email sign-in button*/
    private val emailButton: IconButton by bindActivityView(R.id.account_login_buttons_email)

    /** from page 1 - google button container */
    private val googleSsoButton: View by bindActivityView(R.id.account_login_buttons_google)

    /** from page 1 - facebook button container */
    private val facebookSsoButton: View by bindActivityView(R.id.account_login_buttons_facebook)

    /** from page 1 - twitter button container */
    private val twitterSsoButton: View by bindActivityView(R.id.account_login_buttons_twitter)

    /** from page 1 - samsung button container */
    private val samsungSsoButton: View by bindActivityView(R.id.account_login_buttons_samsung)

    /** from page 1 - TOS/terms and conditions */
    private val tosAndPrivacyTextView: TextView by bindActivityView(R.id.account_login_buttons_tos_and_privacy)

    /** from page 2 - login link, over the email/password input button*/
    private val emailButtonLoginLink: TextView by bindActivityView(R.id.account_login_email_login_link)

    /** from page 2 - screen title */
    private val emailHeaderTextView: TextView by bindActivityView(R.id.account_login_email_header)

    /** from page 2 - screen subtitle */
    private val emailSubheaderTextView: TextView by bindActivityView(R.id.account_login_email_subheader)

    /** from page 2 - email or username input */
    private val usernameOrEmailInputLayout: TextInputLayout by bindActivityView(R.id.account_login_username_or_email_layout)

    /** from page 2 - email or username input */
    private val usernameOrEmailEditText: EditText by bindActivityView(R.id.account_login_username_or_email)

    /** from page 3 - avatar chooser */
    private val avatarImageView: ImageView by bindActivityView(R.id.account_login_avatar)

    /** from page 3 - full name */
    private val fullNameEditText: FLTextInputEditText by bindActivityView(R.id.account_login_full_name)

    /** from page 3 - full name */
    private val fullNameTextLayout: TextInputLayout by bindActivityView(R.id.account_login_full_name_layout)

    /** from page 3 - username text layout */
    private val usernameTextLayout: UsernameTextInput by bindActivityView(R.id.account_login_username_layout)

    /** from page 3 - username (optional) */
    private val usernameEditText: FLTextInputEditText by bindActivityView(R.id.account_login_username)

    /** from page 3 - bio text layout */
    private val userBioTextLayout: TextInputLayout by bindActivityView(R.id.account_login_bio_layout)

    /** from page 3 - bio */
    private val userBioEditText: FLTextInputEditText by bindActivityView(R.id.account_login_bio)

    /** from page 2 - password input */
    private val passwordInputLayout: TextInputLayout by bindActivityView(R.id.account_login_password_layout)

    /** from page 2 - password input */
    private val passwordEditText: EditText by bindActivityView(R.id.account_login_password)

    /** from page 2 - help link for users who have forgotten their passwords */
    private val helpLinkTextView: TextView by bindActivityView(R.id.account_login_help_link)

    /** from page 2 - email or password submit button */
    private val emailNextButton: IconButton by bindActivityView(R.id.account_login_email_next)

    /** from page 3 - account details submit button */
    private val detailsNextButton: IconButton by bindActivityView(R.id.account_login_details_next)

    /**
     * Despite the name, this is the length cap that fullNameValidator applies to the full name
     * field.
     */
    private val usernameMaxLength: Int by lazyIntegerFromContext(R.integer.account_name_max_length)
    /**
     * Length cap for the bio field, checked by userBioValidator.
     */
    private val bioMaxLength: Int by lazyIntegerFromContext(R.integer.account_bio_max_length)
    /**
     * Text colours applied to the email and details next buttons whenever their enabled state is
     * recomputed.
     */
    private val enabledButtonColor: Int by lazyColorFromContext(R.color.account_login_button_enabled)
    private val disabledButtonColor: Int by lazyColorFromContext(R.color.account_login_button_disabled)
    /**
     * Shown for a blank email/username or password, and also carried by nonBlankValidator for the
     * full name.
     */
    private val emptyFieldError: String by lazyStringFromContext(R.string.login_error_field_required)
    private val invalidUsernameError: String by lazyStringFromContext(R.string.login_error_invalid_username)
    /**
     * Besides bad input, this error is also shown when the server rejects an email or reports that
     * a username is free.
     */
    private val invalidEmailError: String by lazyStringFromContext(R.string.login_error_invalid_email)
    /**
     * Lazy because the minimum comes from the config setting at first use; the message is
     * formatted with that number, so a minimum of 6 yields the "too short" text filled with 6.
     */
    private val invalidPasswordError: String by lazy {
        getString(R.string.login_error_password_too_short, ConfigSettingProvider.getSetting().passwordMinLength)
    }
    /**
     * Shared by the full name and bio length validators.
     */
    private val lengthLimitError: String by lazyStringFromContext(R.string.login_error_too_long)
    /**
     * Shown on the email next button while a login or sign-up request runs, chosen in
     * submitCurrentStep by the input mode.
     */
    private val loginButtonText: String by lazyStringFromContext(R.string.login_progress_logging_in)
    private val signupButtonText: String by lazyStringFromContext(R.string.login_progress_creating_account)

    /**
     * Assigned in onCreate before any click listener or activity result can reach it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var loginHelper: SignInManager

    /** avatar chooser (image picker group) */
    private lateinit var avatarChooserComponent: AvatarChooser

    /** If login only, then we're allowed to pull up login mode (password only) directly. */
    private var loginOnly: Boolean = false

    /** Whether this activity was opened as part of the first launch flow */
    private var inFirstLaunch: Boolean = false

    /** Whether this activity was opened from a briefing. */
    private var initializedFromBriefing: Boolean = false

    /** Source for login */
    private var navFrom: String = "unknown"

    /**
     * The initial input mode of the email page.
     */
    private var inputState: AuthInputMode = AuthInputMode.INPUT_EMAIL

    /** this session's usage event category type */
    private val eventCategory by lazy {
        // Computed once on first use and then fixed, so nothing may read it before onCreate has
        // set inFirstLaunch from the intent; otherwise it would lock in firstlaunch.
        if (inFirstLaunch && viewModel.isBranchInstall()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * ViewModelProvider hands back the same instance after a configuration change, which is what
     * lets currentPage and inputMode survive rotation.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(AccountLoginViewModel::class.java)
    }

    /** requires a non-blank value */
    private val nonBlankValidator: Validator by lazy {
        // Fails for empty or whitespace-only input.
        Validator(emptyFieldError, { inputString -> inputString.isNotBlank() })
    }

    /** email is exactly that, an email address. */
    private val emailValidator: Validator by lazy {
        // Uses the platform email pattern; checkEmailOrUsername uses it to choose between the
        // email check and the username check.
        Validator(invalidEmailError, { inputString -> Patterns.EMAIL_ADDRESS.matcher(inputString).matches() })
    }

    /** Returns validation error if the input contains an @ */
    private val usernameValidator by lazy {
        // matches() needs the whole string to be one or more non-@ characters, so "Jane Doe"
        // passes while "a@b" and the empty string fail; it is attached to the full name field.
        Validator(invalidUsernameError, { inputString ->
            Pattern.compile("[^@]+").matcher(inputString).matches()
        })
    }

    /**
     * The order here matters: watchers are attached before the view model state is restored, so
     * the fields validate from their first change, and the page and input mode are restored only
     * after inputState is known.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        animationEnabled = false
        setContentView(R.layout.account_login)

        // These keys match the extras written by the companion object's intent builders; missing
        // booleans default to false.
        loginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        // A missing nav-from extra keeps the "unknown" default.
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom

        // Only startForResult with showSkipButton sets this extra, so by default the skip button
        // is removed from the layout.
        val showSkipButton = intent.getBooleanExtra("extra_show_skip_button", false)
        if (showSkipButton) {
            skipButton.setOnClickListener(::onSkipClicked)
        } else {
            skipButton.visibility = View.GONE
        }

        AvatarDrawables.bindTosAndPrivacy(tosAndPrivacyTextView, navFrom)

        // create login helper for SSO login events:
        loginHelper = SignInManager(this, initializedFromBriefing || FlipboardManager.instance.isBranchEnabled(), this)

        // only show the SSO buttons that are available
        googleSsoButton.visibility = if (loginHelper.initGoogle(131)) View.VISIBLE else View.GONE
        // Each init call's Boolean result decides whether that provider's button is shown at all.
        facebookSsoButton.visibility = if (loginHelper.initFacebook()) View.VISIBLE else View.GONE
        twitterSsoButton.visibility = if (loginHelper.initTwitter()) View.VISIBLE else View.GONE
        samsungSsoButton.visibility = if (loginHelper.initSamsung(133, 134)) View.VISIBLE else View.GONE

        // A value of -1 means no briefing action, which falls through to the plain login headers
        // below.
        val briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        val briefingTopicName = intent.getStringExtra("briefing_topic_name")

        // Action 1 names the topic when one is given, for example topic "Science" fills the follow
        // format string with "Science"; action 2 has its own header; anything else depends on
        // login-only mode.
        buttonsHeaderTextView.text = when (briefingActionType) {
            1 -> if (briefingTopicName != null) {
                getString(R.string.account_login_header_briefing_follow_format).formatWith(briefingTopicName)
            } else {
                getString(R.string.account_login_header_briefing_follow)
            }
            2 -> getString(R.string.account_login_header_briefing_personalize)
            else -> getString(if (loginOnly) R.string.account_login_header_login_only else R.string.account_login_header)
        }

        // Unlike the header, actions 1 and 2 share the same follow subheader here.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            1, 2 -> if (briefingTopicName != null) {
                getString(R.string.account_login_subheader_briefing_follow_format).formatWith(briefingTopicName)
            } else {
                getString(R.string.account_login_subheader_briefing_follow)
            }
            else -> if (loginOnly) {
                getString(R.string.account_login_subheader_login_only)
            } else {
                getString(R.string.account_login_subheader)
            }
        }

        // username/email input: the input has to be either a valid email address or a valid username.
        emailNextButton.isEnabled = false
        // Registered before enableEmailNext, so the error set here is already current when that
        // watcher reads it; TextView calls watchers in the order they were added.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Surrounding spaces are dropped before validation and before the value is stored,
                // so " name " and "name" count as the same input.
                val trimmedInput = s.toString().trim()

                // Only a real change resets the mode; firing again with the same trimmed text
                // leaves a password mode, and the password typed into it, alone.
                if (viewModel.usernameOrEmail != trimmedInput) {
                    viewModel.usernameOrEmail = trimmedInput
                    // a changed input goes back to the initial input mode
                    setInputState(inputState)
                }
                // Blank input gets the required error; anything that matches either the email
                // pattern or the username pattern is accepted; all else gets the email error.
                usernameOrEmailInputLayout.error = when {
                    trimmedInput.isBlank() -> emptyFieldError
                    Patterns.EMAIL_ADDRESS.matcher(trimmedInput).matches() -> null
                    AuthPatterns.usernamePattern.matcher(trimmedInput).matches() -> null
                    else -> invalidEmailError
                }
            }
        })

        // monitor field changes, and turn the email next button on or off.
        val enableEmailNext: SimpleTextWatcher = object : SimpleTextWatcher() {
            // In the initial mode only the email/username error counts; in the password modes both
            // errors must be clear before the button is enabled.
            override fun afterTextChanged(s: Editable) {
                emailNextButton.isEnabled = when (viewModel.inputMode) {
                    // This branch compares against inputState's current value, so it covers both
                    // INPUT_EMAIL and INPUT_EMAIL_LOGIN_ONLY, whichever this session uses.
                    inputState -> usernameOrEmailInputLayout.error == null
                    else -> when (usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null) {
                        true -> true
                        else -> false
                    }
                }
                // The colour follows the enabled flag just computed, so the two never disagree
                // after a change.
                emailNextButton.setTextColor(when (emailNextButton.isEnabled) {
                    true -> enabledButtonColor
                    else -> disabledButtonColor
                })
            }
        }

        // Attached after the validating watcher on the same field, so the button state reflects
        // the fresh error.
        usernameOrEmailEditText.addTextChangedListener(enableEmailNext)

        // Like the email watcher, this one runs before enableEmailNext on the same field, so the
        // button sees the new password error.
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()

                // show error if password length is below minimum
                passwordInputLayout.error = when {
                    password.isBlank() -> emptyFieldError
                    // The minimum length applies only in modes that set
                    // enforcePasswordCharacterLimit; with a minimum of 6, "abc" is an error there
                    // but accepted in the other modes.
                    viewModel.inputMode.enforcePasswordCharacterLimit && password.length < ConfigSettingProvider.getSetting().passwordMinLength -> invalidPasswordError
                    else -> null
                }
            }
        })
        // Password edits also re-evaluate the email next button, since the password modes need
        // both fields valid.
        passwordEditText.addTextChangedListener(enableEmailNext)

        // detail page
        detailsNextButton.isEnabled = false

        // Any edit on the details page re-runs focusOrUpdate, so the details button follows all
        // three fields together.
        val updateNextButtonOnChange: SimpleTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                focusOrUpdate()
            }
        }

        fullNameEditText.addTextChangedListener(updateNextButtonOnChange)
        // With usernameMaxLength at 40, a 40-character name passes and a 41-character one fails.
        val fullNameValidator = Validator(lengthLimitError, { inputString -> inputString.length <= usernameMaxLength })
        // The full name must be non-blank, free of @, and within the length cap.
        fullNameEditText.addValidator(nonBlankValidator)
        fullNameEditText.addValidator(usernameValidator)
        fullNameEditText.addValidator(fullNameValidator)
        // Shows the full name error when the user leaves the field, not just through the button
        // state.
        fullNameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                fullNameEditText.validate(fullNameTextLayout)
            }
        }

        // The username is optional: an empty value does not block the details button.
        usernameTextLayout.allowEmptyInput = true
        // State changes reported by the username input also re-evaluate the details button, not
        // just text edits.
        usernameTextLayout.onStateChanged = { focusOrUpdate() }
        usernameEditText.addTextChangedListener(updateNextButtonOnChange)

        // Opens the email page, offering saved credentials first where possible.
        emailButton.setOnClickListener { view -> onEmailButtonClicked(this@AccountLoginActivity, view) }

        userBioEditText.addTextChangedListener(updateNextButtonOnChange)
        userBioEditText.setupHints(userBioTextLayout, getString(R.string.account_setup_bio_field_title), getString(R.string.onboarding_profile_creation_bio_hint))

        // Unlike the full name, the bio has only a length rule, so an empty bio is accepted.
        val userBioValidator = Validator(lengthLimitError, { inputString -> inputString.length <= bioMaxLength })
        userBioEditText.addValidator(userBioValidator)

        // The callback handed to AvatarChooser moves focus to the first empty details field.
        avatarChooserComponent = AvatarChooser(this, avatarImageView) {
            focusFirstEmptyField()
        }

        // a new account that still needs its details goes straight to the details page
        if (AccountEvents.hasPendingAccountDetails()) {
            // Marking the login done keeps onDestroy from logging an abandoned login;
            // showDetailsPage also sets currentPage, so the showPage call below stays on the
            // details page.
            viewModel.didCompleteLogin = true
            showDetailsPage()
        } else {
            // Logged only when the flow starts at the login pages, not when it resumes on the
            // details page.
            LoginUsageTracker.trackLoginEnter(inFirstLaunch, viewModel.currentPage.usageName, navFrom, eventCategory)
        }

        // jump to simple login for login-only mode
        inputState = when (loginOnly) {
            true -> AuthInputMode.INPUT_EMAIL_LOGIN_ONLY
            else -> AuthInputMode.INPUT_EMAIL
        }

        // The block runs only once per view model, so after recreation the saved input mode is
        // kept instead of being overwritten.
        viewModel.init {
            inputMode = inputState
        }
        // On a first run this shows BUTTONS in the initial input mode; after recreation it
        // restores whatever page and mode the view model held.
        showPage(viewModel.currentPage)
        setInputState(viewModel.inputMode)

        // Each listener forwards to a private handler with the activity, which then calls the real
        // step.
        emailButtonLoginLink.setOnClickListener { view -> onLoginLinkClicked(this@AccountLoginActivity, view) }
        googleSsoButton.setOnClickListener { view -> onGoogleSsoClicked(this@AccountLoginActivity, view) }
        facebookSsoButton.setOnClickListener { view -> onFacebookSsoClicked(this@AccountLoginActivity, view) }
        twitterSsoButton.setOnClickListener { view -> onTwitterSsoClicked(this@AccountLoginActivity, view) }
        samsungSsoButton.setOnClickListener { view -> onSamsungSsoClicked(this@AccountLoginActivity, view) }
        helpLinkTextView.setOnClickListener { view -> onHelpLinkClicked(this@AccountLoginActivity, view) }
        emailNextButton.setOnClickListener { view -> onEmailNextClicked(this@AccountLoginActivity, view) }
        detailsNextButton.setOnClickListener { view -> onDetailsSubmitClicked(this@AccountLoginActivity, view) }

        // add custom enter key behavior
        usernameOrEmailEditText.setOnEditorActionListener { view, i, event ->
            onEmailEditorAction(this@AccountLoginActivity, view, i, event)
        }
        // Enter or Done on the password field submits directly, skipping the email-check step.
        passwordEditText.setOnEditorActionListener { view, i, event ->
            onPasswordEditorAction(this@AccountLoginActivity, view, i, event)
        }

        // Posted so the layout has been measured; animateContentIn reads the content height, which
        // is still 0 before layout.
        contentLayout.post {
            animateContentIn(this@AccountLoginActivity)
        }

        // startWithLoginLink writes these two extras.
        val loginLinkEmail: String? = intent.getStringExtra("login_link_email")
        val loginLinkToken: String? = intent.getStringExtra("login_link_token")

        // Both values are needed to sign in; the outcome comes back to this activity's
        // onAuthSuccess or onAuthFailure, which also dismiss the progress dialog.
        if (!loginLinkEmail.isNullOrEmpty() && !loginLinkToken.isNullOrEmpty()) {
            showProgress(true)
            SignIn.signInWithMagicLink(loginLinkEmail, loginLinkToken, this@AccountLoginActivity)
        } else if (navFrom == "login_link") {
            // Reached when a login-link launch arrives without a usable email or token.
            ToastHelper.showToast(this, getString(R.string.login_link_invalid))
        }
    }

    /**
     * Enables the account details submit button when all detail fields are valid.
     */
    private fun focusOrUpdate() {
        // && short-circuits, so once the full name fails the later fields are not validated and
        // their errors are not refreshed on this pass.
        val isValid = fullNameEditText.validate(fullNameTextLayout) &&
                usernameEditText.validate() &&
                userBioEditText.validate(userBioTextLayout) &&
                usernameTextLayout.hasValidInput
        detailsNextButton.isEnabled = isValid
        detailsNextButton.setTextColor(if (isValid) enabledButtonColor else disabledButtonColor)
    }

    /**
     * Checks whether the input is a known email or username and switches to the matching password input mode.
     */
    private fun checkEmailOrUsername() {
        // Offline, the attempt is only tracked as a network error and the button never enters its
        // loading state.
        if (LoginUsageTracker.isOffline(this)) {
            SignIn.trackSignInError(UsageEvent.EventDataType.no_network.name, SignIn.SignInMethod.flipboard, loginOnly)
            return
        }
        emailNextButton.startLoading(null)
        val input = usernameOrEmailEditText.getText().toString().trim()

        // An input that passes the email pattern goes to the email check; anything else is treated
        // as a username.
        if (emailValidator.isValid(input)) {
            // The filter drops a response if the field changed while the request ran, so a stale
            // answer cannot switch the input mode; doFinally stops the spinner even when the
            // result is dropped or fails.
            FlipboardManager.instance.flapClient.userService.checkEmail(input)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.getText().toString().trim() == input }
                    .observeOnMain()
                    .doOnNext { acceptEmailResult(it) }
                    .doFinally { emailNextButton.stopLoading() }
                    .subscribe(ObserverAdapter())
        } else {
            FlipboardManager.instance.flapClient.userService.checkUsernameAvailability(input)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.getText().toString().trim() == input }
                    .observeOnMain()
                    .doOnNext { acceptUsernameResult(it) }
                    .doFinally { emailNextButton.stopLoading() }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Result callback for email input: a new email continues to the sign-up password input,
     * an email of an existing account continues to the login password input.
     */
    private fun acceptEmailResult(response: CheckEmailResponse) {
        // In login-only mode a valid new email never leads to sign-up: it falls through to the
        // code check and, unless that matches, gets the email error.
        if (!loginOnly && response.valid) {
            setInputState(AuthInputMode.INPUT_PASSWORD_SIGNUP)
        } else if (response.errorcode == 3109) { // email belongs to an existing account
            setInputState(AuthInputMode.INPUT_PASSWORD_LOGIN)
        } else {
            // Covers any other response, including a valid new email in login-only mode.
            usernameOrEmailInputLayout.error = invalidEmailError
        }
    }

    /**
     * Result callback for username input: an existing username continues to the login password input.
     */
    private fun acceptUsernameResult(response: CheckUsernameResponse) {
        // A free username has no account to log into, so it is shown as an error; a taken one
        // moves to the login password step.
        when {
            response.available -> usernameOrEmailInputLayout.error = invalidEmailError
            else -> setInputState(AuthInputMode.INPUT_PASSWORD_LOGIN)
        }
    }

    /**
     * Shows the email page, offering saved credentials first where possible.
     */
    private fun showEmailInput() {
        // Resets to the initial mode on every entry, so a password mode left over from an earlier
        // visit does not carry over.
        inputState = if (loginOnly) AuthInputMode.INPUT_EMAIL_LOGIN_ONLY else AuthInputMode.INPUT_EMAIL
        viewModel.inputMode = inputState
        setInputState(viewModel.inputMode)
        LoginUsageTracker.trackSignInMethodSelected(inFirstLaunch, eventCategory, navFrom, SignIn.SignInMethod.flipboard)
        // A full credential signs in directly with this activity as listener; a hint only
        // pre-fills the email page; a cancel is tracked as a sign-in error.
        val smartLockCallback = object : CoreActionType.CredentialResultListener {
            override fun onCredentialRetrieved(userCredential: SignIn.Credential) {
                showProgress(true)
                SignIn.signInWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCancelled(signInMethod: SignIn.SignInMethod) {
                SignIn.trackSignInError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            override fun onHintRetrieved(credential: SignIn.Credential?) {
                showEmailPage(credential)
            }
        }
        // When requestCredential returns true, the callback above decides what happens next, so
        // the empty email page must not be shown here as well.
        if (!FlipboardManager.skipSmartLock) {
            if (loginHelper.requestCredential(true, 128, 130, smartLockCallback)) {
                return
            }
        }
        showEmailPage(null)
    }

    /**
     * Fills the email page from the given credential and moves to it.
     */
    private fun showEmailPage(credential: SignIn.Credential?) {
        // The email must be set before the password: its watcher resets the input mode, and that
        // reset clears the password field.
        if (credential != null) {
            viewModel.smartLockIdToken = credential.idToken
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.fullName)
        } else {
            // Dropping the token keeps an earlier credential's token from being sent with a later
            // manual sign-in.
            viewModel.smartLockIdToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        // Errors are cleared after the setText calls because the watchers set the required-field
        // error on any field that was just emptied.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        val emailPage = LoginPage.EMAIL_INPUT
        // Animation and the enter event happen only on a real page change, not when the email page
        // is already showing.
        if (viewModel.currentPage != emailPage) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            showPage(emailPage)
            UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
                    .set(UsageEvent.CommonEventData.type, emailPage.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else LoginUsageTracker.lastSignInMethod())
                    .submit()
        }
        // A pre-filled email or username goes straight to the server check; an empty field just
        // gets focus.
        if (usernameOrEmailEditText.getText().isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkEmailOrUsername()
        }
    }

    /**
     * Checks the email or username in the initial input mode, otherwise submits the password.
     */
    private fun submitEmailInput() {
        // The first submit checks the account; once a password mode is active, the same button
        // submits the password.
        if (viewModel.inputMode == inputState) {
            checkEmailOrUsername()
        } else {
            submitCurrentStep()
        }
    }

    /**
     * Signs in for the login password mode and signs up for any other password mode, using a local
     * listener so the button spinner and the error dialog follow the chosen action.
     */
    private fun submitCurrentStep() {
        val loginPassword = viewModel.inputMode == AuthInputMode.INPUT_PASSWORD_LOGIN
        if (LoginUsageTracker.isOffline(this)) {
            SignIn.trackSignInError(UsageEvent.EventDataType.no_network.name, SignIn.SignInMethod.flipboard, loginPassword)
            return
        }
        // When the button is not clickable, the submit does nothing.
        if (!emailNextButton.isClickable) {
            return
        }
        emailNextButton.startLoading(if (loginPassword) {
            loginButtonText
        } else {
            signupButtonText
        })

        // The username field may hold an email or a username; the password is sent exactly as
        // typed, without trimming.
        val username: String = usernameOrEmailEditText.getText().toString().trim()
        val plainTextPassword: String = passwordEditText.getText().toString()
        val authListener: SignIn.AuthListener = object : SignIn.AuthListener {
            override fun onAuthFailure(message: String?, credential: SignIn.Credential?) {
                emailNextButton.stopLoading()
                showLoginError(loginPassword, message)
            }

            // Unlike the activity-level listener, this one records the email page's exit event and
            // waits for the credential save before moving on.
            override fun onAuthSuccess(signInMethod: SignIn.SignInMethod, isExistingUser: Boolean, credential: SignIn.Credential?) {
                viewModel.didCompleteLogin = true
                // record login here:
                UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
                        .set(UsageEvent.CommonEventData.type, LoginPage.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                LoginUsageTracker.trackLoginExit(inFirstLaunch, eventCategory, viewModel.currentPage.usageName, navFrom, signInMethod, isExistingUser, credential, 1)
                // Here authentication is reported only for sign-up; the activity's own
                // onAuthSuccess reports it for every sign-in.
                if (!loginPassword) {
                    AuthenticationTracker.onAuthenticated(isExistingUser)
                }
                // Finishing or moving on waits until saveCredential calls back.
                loginHelper.saveCredential(credential, 129) {
                    if (isExistingUser) {
                        finishWithResult(true)
                    } else {
                        if (inFirstLaunch) {
                            AccountEvents.completeFirstLaunch()
                        }
                        // The pending-details flag stays set until submitAccountDetails completes
                        // the profile update.
                        val editor = FlipboardManager.instance.sharedPreferences.edit()
                        editor.putBoolean("pref_pending_account_details", true)
                        editor.apply()
                        showDetailsPage()
                        emailNextButton.stopLoading()
                    }
                }
            }
        }
        // Login passes true and sign-up passes null as one argument, and both reuse any token from
        // the credential flow.
        if (loginPassword) {
            SignIn.signInWithPassword(username, plainTextPassword, viewModel.smartLockIdToken, true, authListener)
        } else {
            SignIn.signUpWithPassword(username, plainTextPassword, null, viewModel.smartLockIdToken, authListener)
        }
    }

    /**
     * A null or blank message falls back to the generic try-again text.
     */
    private fun showLoginError(isLogin: Boolean, s: String?) {
        val errorMessage: String = if (s.isNullOrBlank()) {
            getString(R.string.generic_error_try_again_later)
        } else {
            s
        }

        // Login failures get a dialog with a help button that opens the account help page; sign-up
        // failures get a plain alert.
        if (isLogin) {
            val dialog = MaterialAlertDialogBuilder(this)
            dialog.setTitleText(getString(R.string.generic_login_err_title))
            dialog.setPositiveButton(R.string.ok_button, null)
            dialog.setNegativeButton(R.string.login_help_button) { dialogInterface, which ->
                onLoginHelpClicked(this, dialogInterface, which)
            }
            dialog.setMessage(errorMessage)
            contentView.post { displayDialog(dialog) }
        } else {
            DialogHelper.showAlert(this,
                    getString(R.string.create_account_error_title),
                    errorMessage,
                    false)
        }
    }

    /**
     * Only the full name is trimmed; the username and bio are sent as typed.
     */
    private fun submitAccountDetails() {
        val fullName: String = fullNameEditText.getText().toString().trim()
        val avatarPath = avatarChooserComponent.avatarUrl
        val username: String = usernameEditText.getText().toString()
        val bio: String = userBioEditText.getText().toString()
        // The subscription is bound to the activity lifecycle, and both outcomes finish as a new
        // account.
        FlipboardManager.instance.updateProfile(fullName, avatarPath, bio, username)
                .observeOnMain()
                .bindToLifecycle(this@AccountLoginActivity)
                .subscribe(object : ObserverAdapter<UserInfo>() {
                    override fun onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
                                .set(UsageEvent.CommonEventData.type, LoginPage.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        // The pending-details flag is cleared only on success; after an error the
                        // flag stays set.
                        val editor = FlipboardManager.instance.sharedPreferences.edit()
                        editor.putBoolean("pref_pending_account_details", false)
                        editor.apply()
                        finishWithResult(false)
                    }

                    override fun onError(e: Throwable) {
                        finishWithResult(false)
                    }
                })
    }

    private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        // The result extra set here is what the companion's startForResult callbacks read to
        // report an existing-account login.
        contentView.hideKeyboard()
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        val event: LoginEvent = when (loggedIntoExistingAccount) {
            true -> ExistingAccountLoginEvent()
            else -> NewAccountLoginEvent()
        }
        AccountEvents.loginEvents.post(event)
        // The overridden finish only starts the slide-out animation, so the steps below still run
        // in this call.
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignIn.finishSignIn(loggedIntoExistingAccount, navFrom)
        }
        val launchMainActivity = intent.getBooleanExtra("extra_launch_main_activity_after_login", false)
        // NEW_TASK with CLEAR_TASK replaces the whole task with the launch activity, so nothing
        // behind it remains to go back to.
        if (launchMainActivity) {
            val launchActivityIntent = LaunchActivity.createIntent(this, "firstlaunch")
            launchActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(launchActivityIntent)
        }
    }

    /**
     * Skipping returns RESULT_OK with no extra, so callers see no existing-account login, and
     * whether they count as logged in depends only on the user not being anonymous.
     */
    private fun onSkipClicked(view: View) {
        if (inFirstLaunch) {
            AccountEvents.completeFirstLaunch()
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Sets the email page's texts and password input for the given input mode.
     */
    private fun setInputState(action: AuthInputMode) {
        // The mode is stored first so that the watchers fired by the setText call below already
        // see the new mode.
        viewModel.inputMode = action

        emailHeaderTextView.setText(action.headerTextResId)
        emailSubheaderTextView.setText(action.subheaderTextResId)

        emailNextButton.setText(action.buttonTextResId)
        // Clearing the password on every mode change means a mode switch never submits an old
        // password.
        passwordEditText.setText(null)
        // Needed after the clear above, because the password watcher has just set the
        // required-field error on the now-empty field.
        passwordInputLayout.error = null
        // Any mode other than inputState or the login password mode, for example the sign-up
        // password mode, shows the password without the login-link option.
        when (action) {
            inputState -> {
                passwordInputLayout.visibility = View.GONE
                emailButtonLoginLink.visibility = View.GONE
            }
            AuthInputMode.INPUT_PASSWORD_LOGIN -> {
                passwordInputLayout.visibility = View.VISIBLE
                // The login link is offered only when logging into an existing account.
                emailButtonLoginLink.visibility = View.VISIBLE
                passwordEditText.requestFocus()
            }
            else -> {
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.GONE
                passwordEditText.requestFocus()
            }
        }

        // the help link is only offered for logging in
        helpLinkTextView.visibility = if (action == AuthInputMode.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * Show another linear page of the login flow.
     */
    private fun showPage(page: LoginPage) {
        // The page's index must match the order of the flipper's children in the layout, since it
        // selects the child directly.
        viewModel.currentPage = page
        viewFlipper.displayedChild = page.index
    }

    /**
     * Show the account details with a horizontal slide transition.
     */
    private fun showDetailsPage() {
        // The slide animations must be set before showPage switches the child, or the switch would
        // not use them.
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        val page = LoginPage.DETAILS_INPUT
        showPage(page)
        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
                .set(UsageEvent.CommonEventData.type, page.usageName)
                .submit()
        focusFirstEmptyField()
    }

    /**
     * The dialog cannot be cancelled; only onAuthSuccess and onAuthFailure dismiss it.
     */
    private fun showProgress(isLogin: Boolean) {
        progressIndicator()
                .setMessage(if (isLogin) R.string.login_progress_logging_in else R.string.login_progress_creating_account)
                .setCancelable(false)
                .show()
    }

    /**
     * A missing token is passed on as an empty string.
     */
    override fun onSignInSuccess(serviceId: String, token: String?, secret: String?, imageUrl: String?) {
        showProgress(true)
        SignIn.signInWithService(serviceId, token ?: "", secret, imageUrl, loginOnly, this)
    }

    override fun onSignInCancelled(signInMethod: SignIn.SignInMethod) {
        SignIn.trackSignInError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, loginOnly)
    }

    /**
     * Delays the real finish until the content has slid down by its own height over 300 ms.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    /**
     * A failing credential that came from saved credentials is deleted through loginHelper.
     */
    override fun onAuthFailure(message: String?, credential: SignIn.Credential?) {
        dismissProgressIndicator()
        showLoginError(true, message)
        if (credential != null && credential.fromSmartLock) {
            loginHelper.deleteCredential(credential)
        }
    }

    /**
     * Shared by SSO, saved-credential and login-link sign-ins; a new account gets its full name
     * pre-filled from its account before the details page opens.
     */
    override fun onAuthSuccess(signInMethod: SignIn.SignInMethod, isExistingUser: Boolean, credential: SignIn.Credential?) {
        viewModel.didCompleteLogin = true
        LoginUsageTracker.trackLoginExit(inFirstLaunch, eventCategory, viewModel.currentPage.usageName, navFrom, signInMethod, isExistingUser, credential, 1)
        AuthenticationTracker.onAuthenticated(isExistingUser)
        dismissProgressIndicator()
        when (isExistingUser) {
            true -> finishWithResult(true)
            else -> {
                // The name may be null, which leaves the full name field empty.
                fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
                if (inFirstLaunch) {
                    AccountEvents.completeFirstLaunch()
                }
                val editor = FlipboardManager.instance.sharedPreferences.edit()
                editor.putBoolean("pref_pending_account_details", true)
                editor.apply()

                showDetailsPage()
            }
        }
    }

    override fun provideViewModel(): AccountLoginViewModel {
        return viewModel
    }

    override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
        // The service id is mapped to a sign-in method for tracking, then the failure follows the
        // same path as a failed password login.
        SignIn.trackSignInError(errorType, SignIn.serviceFromIdentifier(serviceId), loginOnly)
        onAuthFailure(errorMessage, null)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so SignInManager can handle the results of the flows it started.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back steps through the flow: check-email page to email page, password mode to the initial
     * mode, initial mode to buttons, and any other page to the default behaviour.
     */
    override fun onBackPressed() {
        when (viewModel.currentPage) {
            LoginPage.LOGIN_LINK_CHECK_EMAIL -> {
                // Returning from the check-email page also resets the input mode and selects the
                // email so it can be retyped.
                showPage(LoginPage.EMAIL_INPUT)
                setInputState(inputState)

                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            }
            LoginPage.EMAIL_INPUT -> when (viewModel.inputMode != inputState) {
                true -> {
                    // go back from password input to the initial input mode
                    setInputState(inputState)
                    usernameOrEmailEditText.requestFocus()
                    usernameOrEmailEditText.selectAll()
                }
                else -> {
                    viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                    showPage(LoginPage.BUTTONS)
                }
            }
            else -> {
                // From the buttons or details page this ends up in the animated finish override.
                super.onBackPressed()
            }
        }
    }

    /**
     * Tracks if the user left before completing a login.
     */
    override fun onDestroy() {
        // Counted as abandoned, with success 0, only when no login or sign-up completed and the
        // screen did not open on pending details.
        super.onDestroy()
        if (!viewModel.didCompleteLogin) {
            LoginUsageTracker.trackLoginExit(inFirstLaunch, eventCategory, viewModel.currentPage.usageName, navFrom, null, false, null, 0)
        }
    }

    override fun getPageName(): String {
        return "account_login"
    }

    /**
     * Focuses the first empty field of the account details page.
     */
    private fun focusFirstEmptyField() {
        // Tries the full name, then the username, and falls back to the bio when both are filled.
        val target: View = when {
            fullNameEditText.getText().isNullOrBlank() -> fullNameEditText
            usernameEditText.getText().isNullOrBlank() -> usernameEditText
            else -> userBioEditText
        }
        // Clearing first forces a fresh focus change even when the target already holds focus.
        target.clearFocus()
        target.requestFocus()
    }

    /**
     * This function is a self-contained animation that makes the content area slide up from the bottom of the screen.
     */
    private fun animateContentIn(activity: AccountLoginActivity) {
        // Starts one content-height below its place and slides up over 300 ms, mirroring the
        // slide-down in finish.
        activity.contentLayout.translationY = activity.contentLayout.height.toFloat()

        (activity.contentLayout).animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
    }

    /**
     * This handler and the ones below ignore the view and only forward to the activity's method.
     */
    private fun onDetailsSubmitClicked(activity: AccountLoginActivity, view: View) {
        activity.submitAccountDetails()
    }

    private fun onEmailButtonClicked(activity: AccountLoginActivity, view: View) {
        activity.showEmailInput()
    }

    private fun onLoginLinkClicked(activity: AccountLoginActivity, view: View) {
        activity.sendLoginLink()
    }

    private fun onGoogleSsoClicked(activity: AccountLoginActivity, view: View) {
        // Each SSO handler passes the same session flags and differs only in the sign-in method.
        activity.loginHelper.signIn(SignIn.SignInMethod.google, activity.inFirstLaunch, activity.loginOnly, activity.navFrom)
    }

    private fun onFacebookSsoClicked(activity: AccountLoginActivity, view: View) {
        activity.loginHelper.signIn(SignIn.SignInMethod.facebook, activity.inFirstLaunch, activity.loginOnly, activity.navFrom)
    }

    private fun onTwitterSsoClicked(activity: AccountLoginActivity, view: View) {
        activity.loginHelper.signIn(SignIn.SignInMethod.twitter, activity.inFirstLaunch, activity.loginOnly, activity.navFrom)
    }

    private fun onSamsungSsoClicked(activity: AccountLoginActivity, view: View) {
        activity.loginHelper.signIn(SignIn.SignInMethod.samsung, activity.inFirstLaunch, activity.loginOnly, activity.navFrom)
    }

    private fun onHelpLinkClicked(activity: AccountLoginActivity, view: View) {
        activity.openHelpUrl()
    }

    private fun onEmailNextClicked(activity: AccountLoginActivity, view: View) {
        activity.submitEmailInput()
    }

    private fun onLoginHelpClicked(activity: AccountLoginActivity, dialog: DialogInterface, button: Int) {
        // Opens the same account help page as openHelpUrl, from the error dialog's help button.
        Navigator.openWebView(activity, null, FlipboardManager.instance.resolveUrl(ConfigSettingProvider.getSetting().accountHelpURLString), activity.navFrom)
    }

    private fun openHelpUrl() {
        Navigator.openWebView(this@AccountLoginActivity, null, FlipboardManager.instance.resolveUrl(ConfigSettingProvider.getSetting().accountHelpURLString), navFrom)
    }

    private fun onEmailEditorAction(activity: AccountLoginActivity, view: TextView, i: Int, event: KeyEvent?): Boolean {
        // Handles Next or the Enter key only while the field has no error; returning false leaves
        // the event to the default handling.
        val handled = (i == EditorInfo.IME_ACTION_NEXT || event?.keyCode == KeyEvent.KEYCODE_ENTER) &&
                activity.usernameOrEmailInputLayout.error == null
        if (handled) {
            activity.submitEmailInput()
        }
        return handled
    }

    private fun onPasswordEditorAction(activity: AccountLoginActivity, view: TextView, i: Int, event: KeyEvent?): Boolean {
        // Done or Enter submits only when both fields are error-free, and it calls
        // submitCurrentStep directly, bypassing the email-check step.
        val handled = (i == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) &&
                activity.passwordInputLayout.error == null &&
                activity.usernameOrEmailInputLayout.error == null
        if (handled) {
            activity.submitCurrentStep()
        }
        return handled
    }

    /**
     * Sends a login link to the entered email address.
     */
    private fun sendLoginLink() {
        // The link is made unclickable until the callback restores it, so the request cannot be
        // sent twice at once.
        emailButtonLoginLink.isClickable = false
        emailNextButton.startLoading(loginButtonText)
        contentView.hideKeyboard()

        val submitEmail: String = usernameOrEmailEditText.getText().toString().trim()

        SignIn.requestMagicLink(submitEmail) { errorMessage ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.stopLoading()
            // A null error means the link was sent, so the user is moved to the check-email page.
            if (errorMessage == null) {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
                showPage(LoginPage.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showLoginError(true, errorMessage)
            }
        }
    }

    /**
     * Holds the flow state that must survive recreation; the activity reads and writes its fields
     * directly.
     */
    class AccountLoginViewModel(private val branchRepository: BranchRepository) : BaseViewModel() {
        /** whether a login or sign-up completed in this session */
        var didCompleteLogin: Boolean = false
        /**
         * Filled from a retrieved credential and sent along with password sign-in or sign-up;
         * showEmailPage clears it for manual entry.
         */
        var smartLockIdToken: String? = null
        /**
         * Guards init so its block runs at most once for this instance.
         */
        private var initialized: Boolean = false
        var currentPage: LoginPage = LoginPage.BUTTONS
        var inputMode: AuthInputMode = AuthInputMode.INPUT_EMAIL
        /**
         * The last trimmed email/username, which the watcher compares against to detect real
         * changes.
         */
        var usernameOrEmail: String = ""

        /**
         * Read once through eventCategory to choose the branch first-launch event category.
         */
        fun isBranchInstall(): Boolean {
            return branchRepository.isBranchInstall()
        }

        /** Runs the initialization only once per view model. */
        fun init(initialization: AccountLoginViewModel.() -> Unit) {
            // The flag is set before the block runs, so the block cannot re-enter init.
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    companion object {
        /**
         * Writes only the core extras; the skip button, main-activity launch and briefing extras
         * are left to the callers.
         */
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean = false,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login_only", isLoginOnly)
            intent.putExtra("in_first_launch", inFirstLaunch)
            intent.putExtra("extra_initialized_from_briefing", initializedFromBriefing)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            return intent
        }

        @JvmStatic
        fun startForBriefing(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: BriefingLoginAction) {
            // Briefing launches always set up the account and open the launch activity after
            // login, whatever the caller passes.
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.actionType)
            intent.putExtra("briefing_topic_name", action.topicName)
            // The transition is turned off only when the context is an activity.
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        @JvmStatic
        fun startWithLoginLink(context: Context, email: String?, token: String?) {
            // Only the main-activity flag and the login-link extras are set, so login-only mode,
            // first launch and setup after login all default to false.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            // This nav-from value makes onCreate show the invalid-link toast if the email or token
            // is missing.
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", token)
            context.startActivity(intent)
        }

        @JvmStatic
        /**
         * Opens the login screen for a feature tagged [usageTag] (logged as the nav_from) and
         * hands [onResult] the outcome; [shouldReturnAccount] asks the screen to set up the
         * account's sections after logging in.
         */
        fun startForResult(
            activity: FlipboardActivity,
            usageTag: String,
            shouldReturnAccount: Boolean,
            requestCode: Int,
            onResult: (app.login.LoginResult) -> Unit
        ) {
            // Passes neither login-only nor first-launch; shouldReturnAccount becomes the
            // setup-after-login extra.
            val intent = createIntent(activity, false, false, usageTag, false, shouldReturnAccount)
            // Success means RESULT_OK; logged in also needs a non-anonymous user; the
            // existing-account flag comes from the result extra and is false when there is no
            // data.
            activity.startActivityForResult(intent, requestCode) { _, resultCode, data ->
                onResult(app.login.LoginResult(
                    resultCode,
                    resultCode == Activity.RESULT_OK,
                    resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isAnonymous,
                    data != null && data.getBooleanExtra("logged_into_existing_account", false),
                    data
                ))
            }
            // Turns off the default transition, since the screen slides its own content in.
            activity.overridePendingTransition(0, 0)
        }

        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            action: BriefingLoginAction? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            initializedFromBriefing: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            requestCode: Int = 2421,
            onResult: (AccountLoginResult) -> Unit
        ) {
            // Unlike the briefing launcher, this one sets up the account after login by default
            // but does not launch the main activity.
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, initializedFromBriefing, setupAccountAfterLogin)
            if (action != null) {
                intent.putExtra("briefing_action_type", action.actionType)
                intent.putExtra("briefing_topic_name", action.topicName)
            }
            // Always written, so the skip button shows only when the caller asks for it.
            intent.putExtra("extra_show_skip_button", showSkipButton)
            activity.startActivityForResult(intent, requestCode) { _, resultCode, data ->
                onResult(AccountLoginResult(
                    resultCode,
                    resultCode == Activity.RESULT_OK,
                    resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isAnonymous(),
                    data != null && data.getBooleanExtra("logged_into_existing_account", false),
                    data
                ))
            }
            // Turns off the default transition, as in the other launchers.
            activity.overridePendingTransition(0, 0)
        }

        /** Opens the login screen for [navFrom] as [options] describe, and hands [onResult] the outcome. */
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            options: LoginOptions,
            onResult: (AccountLoginResult) -> Unit
        ) = startForResult(
            activity,
            navFrom,
            action = options.action,
            isLoginOnly = options.isLoginOnly,
            showSkipButton = options.showSkipButton,
            onResult = onResult
        )

        /**
         * Opens the login screen from the first-launch flow: [showFacebookSignupOption],
         * [disableTvLogin] and [emailShareDefault] are passed on to the screen as extras.
         */
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            showFacebookSignupOption: Boolean,
            disableTvLogin: Boolean,
            emailShareDefault: Boolean,
            requestCode: Int = 2421,
            onResult: (AccountLoginResult) -> Unit
        ) {
            // Always a first-launch session with setup after login, never login-only.
            val intent = createIntent(activity, false, true, navFrom, false, true)
            intent.putExtra(EXTRA_SHOW_FACEBOOK_SIGNUP, showFacebookSignupOption)
            intent.putExtra(EXTRA_DISABLE_TV_LOGIN, disableTvLogin)
            intent.putExtra(EXTRA_EMAIL_SHARE_DEFAULT, emailShareDefault)
            activity.startActivityForResult(intent, requestCode) { _, resultCode, data ->
                onResult(AccountLoginResult(
                    resultCode,
                    resultCode == Activity.RESULT_OK,
                    resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isAnonymous(),
                    data != null && data.getBooleanExtra("logged_into_existing_account", false),
                    data
                ))
            }
            activity.overridePendingTransition(0, 0)
        }

        /** The extras the first-launch login passes (see the startForResult that takes them). */
        const val EXTRA_SHOW_FACEBOOK_SIGNUP = "extra_show_facebook_signup"
        const val EXTRA_DISABLE_TV_LOGIN = "extra_disable_tv_login"
        const val EXTRA_EMAIL_SHARE_DEFAULT = "extra_email_share_default"
    }
}
