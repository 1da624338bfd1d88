/*
 * A Compose dialog for creating a magazine or editing an existing one, with a title field, a
 * description field, the author's avatar and by-line, a private toggle, and close and save
 * buttons. The companion factories pack the options into the arguments bundle. onCreate unpacks
 * them into GalleNexViewModel. The composables read and write that view model, so the view model
 * holds all of the form state. Saving is handed to viewModel.saveMagazine: an error shows a toast
 * and a returned magazine dismisses the dialog. The viewModel field is lateinit and assigned in
 * onCreate, so any use of it before onCreate throws.
 */
package app.gallenex

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import app.R
import app.avatar.UserAvatar
import app.zenvevik.buttons.IconActionButton
import app.zenvevik.theme.TextStyles
import app.dialog.DialogBuilder
import app.theme.R as ThemeR
import app.util.setTitleText
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.GalleNexViewModel
import flipboard.gui.board.MagazineUsageHelper
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The listener comes only through the constructor and is never put in the arguments bundle.
 * onCreate hands it to the view model as resultLauncher.
 */
class GalleNexDialog(
    private val activityResultListener: FlipboardActivity.ActivityResultListener? = null
) : BaseComposeDialog() {
    /**
     * ViewModelProvider(this) scopes the view model to this dialog, so it lives as long as the
     * dialog's own ViewModelStore.
     */
    private lateinit var viewModel: GalleNexViewModel

    override fun getContent(): @Composable () -> Unit = content

    /**
     * The outer column stacks the top bar, a body and the bottom bar. The bottom bar stays under
     * the body because the body column takes the leftover height.
     */
    private val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(ThemeR.color.dialog_background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TopBar()
            // weight(1f) gives this column whatever height remains after TopBar and BottomBar are
            // measured. The LazyColumn inside therefore scrolls rather than pushing the bottom bar
            // off screen.
            Column(modifier = Modifier
                .fillMaxWidth()
                .weight(1f)) {
                Content()
            }
            BottomBar()
        }
    }

    /**
     * Returning true means a confirmation has been shown, and the dialog then closes only through
     * its positive button. Returning false means there is no typed text to lose. Only the two text
     * fields are checked, not isPrivate. Whitespace counts as text here, so a title of "  "
     * prompts even though the save button stays disabled.
     */
    override fun confirmDiscard(): Boolean {
        if(viewModel.magazineTitle.text.isNotEmpty() || viewModel.description.text.isNotEmpty()){
            DialogBuilder(requireContext())
                .setTitleText(R.string.discard_title)
                .setMessage(R.string.discard_message)
                .setPositiveButton(R.string.discard_ok){_, _-> dismiss() }
                .setNegativeButton(R.string.discard_cancel){_,_ -> }
                .show()
            // The negative button's empty lambda only closes the confirmation, which leaves this
            // dialog open with its text intact.
            return true
        }
        return false
    }

    // LocalSoftwareKeyboardController is still experimental in this Compose version
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun Content() {
        // The author name is read once per composition. The by-line below uses it both in the
        // formatted string and to locate the highlighted span.
        val authorName = viewModel.getAuthorDisplayName()
        // remember keeps the same FocusRequester across recompositions, so the key handlers and
        // the LaunchedEffect below all target the field that is actually attached.
        val magazineNameFocusRequester = remember { FocusRequester() }
        val magazineDescriptionFocusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The stable item keys let the LazyColumn keep each row's state when items recompose.
            item(key = "nameInput") {
                TextField(
                    value = viewModel.magazineTitle,
                    onValueChange = { viewModel.magazineTitle = it },
                    modifier = Modifier
                        .focusRequester(magazineNameFocusRequester)
                        .onPreviewKeyEvent { event ->
                            // Enter moves on to the description field
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Returning true consumes the key, so the single-line title never
                                // receives Enter. Only the key code is checked, so both the press
                                // and the release are consumed and each one requests focus. The
                                // IME Next action below leads to the same focus move.
                                magazineDescriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = TextStyles.Headline.large,
                    placeholder = { Text(text = stringResource(R.string.magazine_title_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { magazineDescriptionFocusRequester.requestFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(ThemeR.color.text_input),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface
                    )
                )
            }
            // The description allows up to 20 visible lines, but a hardware Enter is intercepted
            // here and only hides the keyboard.
            item(key = "descriptionInput") {
                TextField(
                    value = viewModel.description,
                    onValueChange = { viewModel.description = it },
                    modifier = Modifier
                        .focusRequester(magazineDescriptionFocusRequester)
                        .onPreviewKeyEvent { event ->
                            // Enter closes the keyboard
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // The controller can be null, in which case the safe call makes
                                // Enter a no-op that is still consumed.
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = TextStyles.Body.medium,
                    placeholder = { Text(text = stringResource(R.string.magazine_description_hint)) },
                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                    maxLines = 20,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(ThemeR.color.text_input),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface
                    )
                )
            }
            item(key = "userAvatar") {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    UserAvatar(32.dp, viewModel.getAuthorAvatarUrl(false), viewModel.avatarFallback)
                }
            }
            // The 16 dp spacer sits inside the by-line item, so it scrolls together with the text.
            item(key = "byLine") {
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    val byLine = stringResource(R.string.magazine_by_line, authorName)
                    // indexOf finds the first occurrence of the name in the formatted line. For
                    // example, "By Author" with the name "Author" gives authorStart 3, and the
                    // span covers 3 until 9.
                    val authorStart = byLine.indexOf(authorName)
                    // The author's name is highlighted inside the by-line
                    Text(
                        text = AnnotatedString(
                            byLine,
                            listOf(
                                AnnotatedString.Range(
                                    SpanStyle(color = colorResource(ThemeR.color.text_primary)),
                                    authorStart,
                                    authorName.length + authorStart
                                )
                            )
                        ),
                        color = colorResource(ThemeR.color.text_secondary),
                        style = TextStyles.Caption.regular
                    )
                }
            }
        }
        // Keying on Unit runs this once when Content enters composition. Effects run after the
        // composition is applied, so the title's focusRequester modifier is attached by the time
        // focus is requested.
        LaunchedEffect(Unit) {
            magazineNameFocusRequester.requestFocus()
        }
    }

    /**
     * Order matters here. The prefill title and visibility are applied first, then overwritten by
     * the stored magazine's values when MAGAZINE_ID is present. Without arguments, the view model
     * keeps its own defaults and no usage event is recorded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[GalleNexViewModel::class.java]
        val args = arguments
        if (args != null) {
            viewModel.navFrom = args.getString(EXTRA_NAV_FROM)
            // With the default, an absent key yields an empty title; createInstance omits the key
            // when prefillTitle is null. TextRange(length) puts the cursor at the end, so a
            // prefill of "Travel" starts with the cursor at 6.
            val prefill: String = args.getString(PREFILL_TITLE, "")
            viewModel.magazineTitle = TextFieldValue(prefill, TextRange(prefill.length))
            // A missing key falls back to the public key. Any value other than the private key
            // leaves isPrivate false.
            viewModel.isPrivate = args.getString(PREFILL_MAGAZINE_VISIBILITY, MagazineVisibility.publicMagazine.key) == MagazineVisibility.privateMagazine.key

            val magazineId = args.getString(MAGAZINE_ID)
            if (magazineId != null) {
                // The lookup may return null when the id is unknown. In that case the title and
                // description become empty, and because null != true, isPrivate becomes true.
                val magazine = FlipboardManager.instance.user.getMagazineById(magazineId)
                viewModel.magazine = magazine
                val title: String = magazine?.title ?: ""
                viewModel.magazineTitle = TextFieldValue(title, TextRange(title.length))
                val description: String = magazine?.description ?: ""
                viewModel.description = TextFieldValue(description, TextRange(description.length))
                // Flip the private based on the public value
                viewModel.isPrivate = magazine?.isMagazineVisible() != true
            }
            // createInstance always writes this key, possibly with a null value, which reads back
            // as null and skips this block. When set, the id serves both as remoteIdOverride and
            // for the section lookup.
            val sectionId = args.getString(EXTRA_SECTION_ID)
            if (sectionId != null) {
                viewModel.remoteIdOverride = sectionId
                viewModel.section = FlipboardManager.instance.user.getSectionById(sectionId)
            }
            // Only createFromSection writes this key. The unchecked-looking cast throws
            // ClassCastException if something other than MethodEventData were stored.
            val navMethod = args.getSerializable(EXTRA_NAV_METHOD)
            if (navMethod != null) {
                viewModel.methodEventData = navMethod as UsageEvent.MethodEventData
            }
            // createFromSection writes neither of these keys, so in that path addToHome is false
            // and requestCode is 0.
            viewModel.addToHome = args.getBoolean(EXTRA_ADD_TO_HOME, false)
            viewModel.rootTopicId = args.getString(ROOT_TOPIC_ID)
            viewModel.boardTitle = args.getString(TITLE)
            viewModel.requestCode = args.getInt(REQUEST_CODE, 0)
            // This runs only when arguments exist, after every field above has been assigned, so
            // the usage values are read from a fully filled view model.
            MagazineUsageHelper.recordCreateTap(viewModel.usageSectionId, viewModel.usageTargetId, viewModel.usageNavFrom)
        }
        // The listener is copied only when non-null, so a resultLauncher already on the view model
        // is not cleared by a dialog built without one.
        if (activityResultListener != null) {
          viewModel.resultLauncher = activityResultListener
        }
    }

    @Composable
    private fun BottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The whole row is clickable, so tapping the label also flips the value. The Switch
            // sets the same state through its own onCheckedChange.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        viewModel.isPrivate = !viewModel.isPrivate
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.private_magazine),
                    color = colorResource(ThemeR.color.text_primary),
                    style = TextStyles.Body.regular
                )
                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { viewModel.isPrivate = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = colorResource(ThemeR.color.accent))
                )
            }
            Spacer(Modifier.height(4.dp))
            Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.visibility_hint),
                color = colorResource(ThemeR.color.text_secondary),
                style = TextStyles.Body.small
            )
        }
    }

    @Composable
    private fun TopBar() {
        val context = LocalContext.current
        // isNotBlank keeps save disabled for a title made only of spaces, unlike the isNotEmpty
        // check in confirmDiscard.
        val createButtonEnabled = viewModel.magazineTitle.text.isNotBlank()
        // While a save is loading, both buttons are disabled, so the dialog can't be closed or
        // saved twice from this bar.
        val loadingState = viewModel.isLoading
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)) {
            IconActionButton(
                Icons.Outlined.Close,
                {
                    // Closing goes through the dialog's back-press path instead of calling dismiss
                    // directly. If the dialog is null, nothing happens.
                    dialog?.onBackPressed()
                },
                enabled = !loadingState,
                tint = colorResource(ThemeR.color.text_primary)
            )
            IconActionButton(
                Icons.Filled.Check,
                {
                    // An error takes precedence over a magazine. If both come back null, the
                    // dialog neither shows a toast nor closes. The toast uses the context captured
                    // from LocalContext during composition.
                    viewModel.saveMagazine { magazine, error ->
                        if (error != null) {
                            Toast.makeText(context, R.string.magazine_save_error, Toast.LENGTH_LONG).show()
                        } else if (magazine != null) {
                            dismiss()
                        }
                    }
                },
                enabled = createButtonEnabled && !loadingState,
                tint = colorResource(ThemeR.color.text_primary)
            )
        }
    }

    /**
     * The keys are private, so only the two factories below write these arguments, and onCreate's
     * defaults cover every key a factory leaves out.
     */
    companion object {
        private const val EXTRA_ADD_TO_HOME = "add_to_home"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_NAV_METHOD = "nav_method"
        private const val REQUEST_CODE = "request_code"
        private const val MAGAZINE_ID = "magazine_id"
        private const val ROOT_TOPIC_ID = "rootTopicId"
        private const val TITLE = "title"
        private const val EXTRA_SECTION_ID = "section_id"
        private const val PREFILL_TITLE = "extra_prefill_title"
        private const val PREFILL_MAGAZINE_VISIBILITY = "extra_prefill_magazine_visibility"

        /**
         * This factory builds the create flow. prefillTitle and prefillMagazineVisibility are
         * written only when non-null. A null visibility leaves the key absent, and onCreate then
         * treats the magazine as public. The other optional values are stored even when null.
         */
        fun createInstance(
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            boardTitle: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            activityResultListener: FlipboardActivity.ActivityResultListener? = null): GalleNexDialog {
            return GalleNexDialog(activityResultListener).apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_ADD_TO_HOME, addToHome)
                    putString(EXTRA_NAV_FROM, navFrom)
                    putInt(REQUEST_CODE, requestCode)
                    putString(ROOT_TOPIC_ID, rootTopicId)
                    putString(TITLE, boardTitle)
                    putString(EXTRA_SECTION_ID, sectionId)
                    if (prefillTitle != null) {
                        putString(PREFILL_TITLE, prefillTitle)
                    }
                    if (prefillMagazineVisibility != null) {
                        putString(PREFILL_MAGAZINE_VISIBILITY, prefillMagazineVisibility.key)
                    }
                }
            }
        }

        /**
         * This factory builds the edit flow. It stores the magazine id, which makes onCreate load
         * that magazine's title, description and visibility, and it stores a serializable nav
         * method that onCreate casts back.
         */
        fun createFromSection(
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            activityResultListener: FlipboardActivity.ActivityResultListener? = null
        ): GalleNexDialog {
            return GalleNexDialog(activityResultListener).apply {
                arguments = Bundle().apply {
                    putString(EXTRA_NAV_FROM, navFrom)
                    putString(EXTRA_SECTION_ID, section.remoteId)
                    putString(MAGAZINE_ID, magazine.remoteid)
                    putSerializable(EXTRA_NAV_METHOD, navMethod)
                }
            }
        }
    }
}
