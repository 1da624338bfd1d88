/*
 * Keeps debug overrides for the GAM ad unit id, an FLCPM value and a pre-roll ad unit id in the
 * global shared preferences, and offers dialogs to edit them. Each setter removes its key when
 * given null and writes the key otherwise. The getters read the same keys and default to null. The
 * properties on the object forward to those getters under JVM names, so they don't clash with the
 * getX functions on the JVM. The GAM dialog lists no override, user-added custom ids, built-in
 * test ids and an add entry; choosing add opens a text dialog that saves a custom id and then
 * reopens the list. A dialog invokes its callback only after writing a stored override.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import app.ads2.setTitle2
import app.res.R.id as IdRes
import app.res.R.layout as LayoutRes
import app.res.R.string as StringRes
import app.util.nullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DebugAdOverrides {
    /** This object, for callers that reach it through an instance. */
    val instance: DebugAdOverrides
        get() = this

    /** The GAM ad unit id override, as [getGamUnitIdOverride] gives it (null for none). */
    @get:JvmName("gamUnitIdOverrideValue")
    val gamUnitIdOverride: String?
        get() = getGamUnitIdOverride()

    /** The FLCPM override, as [getFlcpmOverride] gives it (null for none). */
    @get:JvmName("flcpmOverrideValue")
    val flcpmOverride: String?
        get() = getFlcpmOverride()

    /** The pre-roll ad unit id override, as [getPrerollAdUnitIdOverride] gives it (null for none). */
    @get:JvmName("prerollAdUnitIdOverrideValue")
    val prerollAdUnitIdOverride: String?
        get() = getPrerollAdUnitIdOverride()

    // Test unit IDs
    private val testUnitIds = (1..32).map { "/21709104563/testing/celtra/celtra$it" } + listOf(
        "/21709104563/testing/InMobi_Android_Test",
        "/21709104563/testing/facebook_testing",
        "/21709104563/testing/in_feed_video_optional",
        "/21709104563/testing/display_300_250",
        "/21709104563/testing/display_300_600",
        "/21709104563/testing/constructed_native",
        "/21709104563/adx_native_test",
        "/21709104563/testing/static_fsa",
        "/21709104563/testing/static_fsa_multilink",
        "/21709104563/testing/cinemaloop_vertical",
        "/21709104563/testing/cinemaloop_horizontal",
        "/6499/example/native",
        "/6499/example/native-video",
        "/6499/example/native-backfill",
        "/21709104563/testing/custom_template",
        "/21709104563/testing/troubleshoot/collection"
    )

    const val customIdCount = 8

    fun showUnitIdOverrideDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // A set keeps insertion order and drops duplicates, so a custom id equal to a test id
        // shows once, index 0 stays the no-override entry and the add entry stays last.
        val ids = mutableSetOf("(No override)")
        getCustomUnitIdOverrides()?.let(ids::addAll)
        ids.addAll(testUnitIds)
        ids += "(Add custom ad unit ID…)"
        // For example, two custom ids give 1 + 2 + 48 + 1 = 52 items, with the add entry at index
        // 51.
        val items = ids.toTypedArray<CharSequence>()
        // Checks the stored override's row, or row 0 when there is no override; an override
        // missing from the list makes indexOf return -1, which checks no row.
        var selectedValue = getGamUnitIdOverride()?.let(items::indexOf) ?: 0
        MaterialAlertDialogBuilder(context)
            .setTitle2("Override GAM ad unit ID")
            .setSingleChoiceItems(items, selectedValue) { di, id ->
                selectedValue = id
                // Picking the add entry closes this dialog at once without applying anything, and
                // the custom dialog reopens this list when it is dismissed.
                if (id == items.lastIndex) {
                    di.dismiss()
                    showCustomUnitIdDialog(context, onUnitIdOverrideChanged)
                }
            }.setPositiveButton(StringRes.apply_button) { _, _ ->
                // "No override" is selected at index 0
                val value = if (selectedValue == 0) null else items.getOrNull(selectedValue)?.toString()
                // Writes and notifies only on a real change, so applying the current choice again
                // does nothing.
                if (value != getGamUnitIdOverride()) {
                    setGamUnitIdOverride(value)
                    onUnitIdOverrideChanged()
                }
            }.setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                setCustomUnitIdOverrides(null)
                // Reset always drops the custom ids, but it notifies only if a GAM override was
                // set.
                if (getGamUnitIdOverride() != null) {
                    setGamUnitIdOverride(null)
                    onUnitIdOverrideChanged()
                }
            }
            .show()
    }

    private fun showCustomUnitIdDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog_layout, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)
        // Prefills the id prefix that most test ids share and puts the cursor after it.
        editText.setText("/21709104563/", TextView.BufferType.EDITABLE)
        editText.setSelection(editText.text.length)

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle2("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(StringRes.add_button) { _, _ ->
                val value = editText.text.toString().trim().replace(" ", "")
                // Spaces were stripped above; an id already among the test ids is not stored
                // again, since the list shows those anyway.
                if (!testUnitIds.contains(value)) {
                    // Adds to the saved set, or starts a new set when none exists.
                    val set = (getCustomUnitIdOverrides() ?: mutableSetOf()).apply {
                        add(value)
                    }
                    setCustomUnitIdOverrides(set)
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setOnDismissListener { showUnitIdOverrideDialog(context, onUnitIdOverrideChanged) }
            .create()

        // Asks for the keyboard to be visible when the dialog window appears; focus goes to the
        // field after the dialog is shown.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    /**
     * Returns null when no custom ids have been saved, or after Reset.
     */
    private fun getCustomUnitIdOverrides() = GlobalPrefs.getGlobalSharedPrefs().getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)

    /**
     * The set and its size are written and removed together, so the size key matches the stored
     * set.
     */
    private fun setCustomUnitIdOverrides(value: Set<String>?) = GlobalPrefs.getGlobalSharedPrefs().edit {
        if (value == null) {
            remove("pref_key_gam_unit_id_custom_overrides_set")
            remove("pref_key_gam_unit_id_custom_overrides_set_size")
        } else {
            putStringSet("pref_key_gam_unit_id_custom_overrides_set", value)
            putInt("pref_key_gam_unit_id_custom_overrides_set_size", value.size)
        }
    }

    fun getFlcpmOverride(): String? = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flcpm_override", null)

    fun getPrerollAdUnitIdOverride(): String? = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_preroll_ad_unit_id_override", null)

    fun getGamUnitIdOverride(): String? = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_gam_unit_id_override", null)

    fun setFlcpmOverride(value: String?) = GlobalPrefs.getGlobalSharedPrefs().edit {
        if (value == null) {
            remove("pref_key_flcpm_override")
        } else {
            putString("pref_key_flcpm_override", value)
        }
    }

    fun setPrerollAdUnitIdOverride(value: String?) = GlobalPrefs.getGlobalSharedPrefs().edit {
        if (value == null) {
            remove("pref_key_preroll_ad_unit_id_override")
        } else {
            putString("pref_key_preroll_ad_unit_id_override", value)
        }
    }

    fun setGamUnitIdOverride(value: String?) = GlobalPrefs.getGlobalSharedPrefs().edit {
        if (value == null) {
            remove("pref_key_gam_unit_id_override")
        } else {
            putString("pref_key_gam_unit_id_override", value)
        }
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog_layout, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)
        // The raw number input type brings up a numeric keyboard without changing how the text is
        // displayed.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // With no override the field starts empty; selectAll lets typing replace the current
        // value.
        editText.setText(getFlcpmOverride())
        editText.selectAll()

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle2("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(StringRes.save_button) { _, _ ->
                val value = editText.text.toString().trim().nullIfBlank()
                if (value != getFlcpmOverride()) {
                    setFlcpmOverride(value)
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton(StringRes.clear_button) { _, _ ->
                setFlcpmOverride(null)
                // Clear writes and notifies even when no override was stored, unlike save, which
                // checks for a change first.
                onFlcpmOverrideChanged()
            }
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog_layout, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)
        // This field takes any text, unlike the numeric FLCPM field; otherwise the flow matches
        // the FLCPM dialog.
        editText.setText(getPrerollAdUnitIdOverride())
        editText.selectAll()

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle2("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(StringRes.save_button) { _, _ ->
                val value = editText.text.toString().trim().nullIfBlank()
                if (value != getPrerollAdUnitIdOverride()) {
                    setPrerollAdUnitIdOverride(value)
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton(StringRes.clear_button) { _, _ ->
                setPrerollAdUnitIdOverride(null)
                onPrerollAdOverrideChanged()
            }
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }
}
