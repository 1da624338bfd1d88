/*
 * Stores developer overrides for a base URL, an ad value and an order value in the global shared
 * preferences, and shows the dialogs that edit them. Each override is a nullable property: the
 * getter reads its preference key, and the setter removes the key on null or writes the value
 * otherwise. getBaseUrl returns the stored override or the default. showBaseUrlDialog lists the
 * default, saved custom URLs and built-in URLs, and its last item opens showCustomBaseUrlDialog,
 * which reopens the list when it closes. The callbacks fire only when the value changes, except
 * that Clear always fires.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import app.ads2.setTitle2
import util.nullIfEmpty

object BaseUrlSettings {
    /** This object, for callers that reach it through an instance. */
    val instance: BaseUrlSettings
        get() = this


    /**
     * Built-in choices, kept in insertion order. The custom dialog refuses to save any of these as
     * a custom entry.
     */
    private val defaultBaseUrls = linkedSetOf(
        "https://ad.flipboard.com",
        "https://ad-beta.flipboard.com",
    )

    /**
     * Used when no override is stored, and shown under the first list item.
     */
    private val default = "https://ad.flipboard.com"

    /**
     * Reads the preferences on every call, so a value chosen in the dialogs takes effect on the
     * next call.
     */
    @JvmStatic
    fun getBaseUrl(): String = baseUrlOverride ?: default

    @JvmStatic
    fun getDefaultBaseUrl(): String = default

    /**
     * URLs added through the custom dialog. The setter writes the set and its size under a second
     * key, or removes both keys when given null.
     */
    private var customBaseUrls: MutableSet<String>?
        get() = GlobalPrefs.getGlobalSharedPrefs().getStringSet("pref_key_flint_base_url_custom_overrides_set", null)
        set(value) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                if (value == null) {
                    remove("pref_key_flint_base_url_custom_overrides_set")
                    remove("pref_key_flint_base_url_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_flint_base_url_custom_overrides_set", value)
                    putInt("pref_key_flint_base_url_custom_overrides_set_size", value.size)
                }
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the getters read the new value straight away.
                apply()
            }
        }

    /**
     * Null means follow the default. Otherwise it holds the exact item text chosen in
     * showBaseUrlDialog.
     */
    private var baseUrlOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flint_base_url_override", null)
        set(value) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                if (value == null) {
                    remove("pref_key_flint_base_url_override")
                } else {
                    putString("pref_key_flint_base_url_override", value)
                }
                apply()
            }
        }

    /**
     * Blank dialog input is stored as null, so a present value is never empty text.
     */
    var adOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("ad_override", null)
        set(value) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                if (value == null) {
                    remove("ad_override")
                } else {
                    putString("ad_override", value)
                }
                apply()
            }
        }

    /**
     * Kept as text, although its dialog offers a numeric keyboard.
     */
    var orderOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("order_override", null)
        set(value) {
            with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
                if (value == null) {
                    remove("order_override")
                } else {
                    putString("order_override", value)
                }
                apply()
            }
        }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = view.findViewById<EditText>(IdRes.edit_text).apply {
            setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
            // A prefilled template with the cursor after the scheme, so the user only types the
            // host part.
            setText("https://.flipboard.com", TextView.BufferType.EDITABLE)
            // Place the cursor right after the scheme
            setSelection("https://".length)
        }
        // The dismiss listener reopens the base URL list after Add, Cancel or any other dismissal,
        // so a new entry shows up there. Add never changes the override and never calls
        // onBaseUrlChanged.
        MaterialAlertDialogBuilder(context)
            .setTitle2("Enter custom Flint base URL")
            .setView(view)
            .setPositiveButton(StringRes.add) { _, _ ->
                val custom = input.text.toString().trim()
                // toHttpUrlOrNull gives null for text that cannot be parsed as an http or https
                // URL, such as text without a scheme, and then nothing is saved.
                if (custom.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (!defaultBaseUrls.contains(custom)) {
                    // Starts from the saved set, or from an empty ordered set on the first add,
                    // and writes the whole set back.
                    val newSet = (customBaseUrls ?: linkedSetOf()).apply {
                        add(custom)
                    }
                    customBaseUrls = newSet
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
            .create()
            .apply {
                // Asks for the keyboard before showing, then focuses the field once the dialog is
                // up.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                input.requestFocus()
            }
    }

    /**
     * OK stores the trimmed text, or null when it is blank, and calls back only on a change. Clear
     * always stores null and calls back.
     */
    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = view.findViewById<EditText>(IdRes.edit_text).apply {
            // Opens a numeric keyboard. setText(null) leaves the field empty.
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            setText(orderOverride)
            selectAll()
        }
        MaterialAlertDialogBuilder(context)
            .setTitle2("Enter order override")
            .setView(view)
            .setPositiveButton(StringRes.ok) { _, _ ->
                val newOrderOverride = input.text.toString().trim().nullIfEmpty()
                // Example: stored "5" and input " 5 " trims to "5", so nothing is written and no
                // callback fires.
                if (orderOverride != newOrderOverride) {
                    orderOverride = newOrderOverride
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton(StringRes.clear) { _, _ ->
                orderOverride = null
                onOrderOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                input.requestFocus()
            }
    }

    /**
     * Same flow as the order dialog, applied to adOverride with the default text keyboard.
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = view.findViewById<EditText>(IdRes.edit_text).apply {
            setText(adOverride)
            selectAll()
        }
        MaterialAlertDialogBuilder(context)
            .setTitle2("Enter ad override")
            .setView(view)
            .setPositiveButton(StringRes.ok) { _, _ ->
                val newAdOverride = input.text.toString().trim().nullIfEmpty()
                if (adOverride != newAdOverride) {
                    adOverride = newAdOverride
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton(StringRes.clear) { _, _ ->
                adOverride = null
                onAdOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                input.requestFocus()
            }
    }

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // Item order is: default label, custom URLs, built-in URLs, then the add entry. The set
        // drops a custom URL that equals a built-in one.
        val items = linkedSetOf<String>().apply {
            add("(Follow app default):\n$default")
            customBaseUrls?.let { addAll(it) }
            addAll(defaultBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // indexOf gives -1 when the stored override is not listed. Then no item is checked, and
        // Select stores null through getOrNull(-1).
        var selectedItem = baseUrlOverride?.let { currentOverride -> items.indexOf(currentOverride) } ?: 0
        // Closes this list first. The custom dialog reopens it when it closes.
        fun addCustomUrl(dialog: DialogInterface) {
            dialog.dismiss()
            showCustomBaseUrlDialog(context, onBaseUrlChanged)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle2("Override Flint base URL")
            .setSingleChoiceItems(items, selectedItem) { dialog, which ->
                selectedItem = which
                // The last item opens the custom URL dialog
                if (which == items.lastIndex) addCustomUrl(dialog)
            }
            .setPositiveButton(StringRes.select) { _, _ ->
                val oldBaseUrl = getBaseUrl()
                // Index 0 is the labelled default, so it maps to null. Any other index stores that
                // item's text.
                baseUrlOverride = if (selectedItem == 0) null else items.getOrNull(selectedItem)
                // Compares effective URLs. Picking the built-in entry equal to the default, while
                // no override is set, stores it but fires no callback.
                if (oldBaseUrl != getBaseUrl()) onBaseUrlChanged()
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                customBaseUrls = null
                val oldBaseUrl = getBaseUrl()
                baseUrlOverride = null
                if (oldBaseUrl != getBaseUrl()) onBaseUrlChanged()
            }
            .show()
    }
}
