/*
 * Lets the user pick which Flap base URL the app talks to, storing the choice in global shared
 * preferences. The chooser lists a default entry, stored custom URLs, the preset hosts and an
 * add-custom entry. Picking the add-custom entry opens a text dialog; its dismissal reopens the
 * chooser, rebuilt so new URLs appear. "Use" saves the tapped entry and "Reset" clears both the
 * override and the custom list. onBaseUrlChanged runs only when the effective base URL actually
 * differs afterwards.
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

import kotlin.jvm.internal.Ref

import res.R

import app.ads2.setTitle2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Preset hosts; a custom URL equal to one of these is not added to the stored custom set.
 */
private val allowedBaseUrls = linkedSetOf("https://prod.host.example", "https://gumby.host.example", "https://staging.host.example")

object FlapBaseUrlOverride {
	// Resolves to the stored override, or the prod host when no override is stored.
	@JvmStatic
	val baseUrl: String
		get() = overrideBaseUrl ?: "https://prod.host.example"

	private val customOverrides: MutableSet<String>?
		get() = GlobalPrefs.getGlobalSharedPrefs().getStringSet("pref_key_flap_base_url_custom_overrides_set", null)

	private val overrideBaseUrl: String?
		get() = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flap_base_url_override", null)

	// Writes the set and its size as a pair; null removes both keys.
	private fun setCustomOverrides(value: Set<String>?) {
		val prefs = GlobalPrefs.getGlobalSharedPrefs()
		val e = prefs.edit()
		if (value == null) {
			e.remove("pref_key_flap_base_url_custom_overrides_set")
			e.remove("pref_key_flap_base_url_custom_overrides_set_size")
		} else {
			e.putStringSet("pref_key_flap_base_url_custom_overrides_set", value)
			e.putInt("pref_key_flap_base_url_custom_overrides_set_size", value.size)
		}
		e.apply()
	}

	private fun setOverrideBaseUrl(value: String?) {
		val prefs = GlobalPrefs.getGlobalSharedPrefs()
		val e = prefs.edit()
		if (value == null) {
			e.remove("pref_key_flap_base_url_override")
		} else {
			e.putString("pref_key_flap_base_url_override", value)
		}
		e.apply()
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onOverrideItemSelected(selectedIndex: Ref.IntRef, baseUrlOverrides: Array<String>, context: Context, onBaseUrlChanged: () -> Unit, di: DialogInterface, which: Int) {
		// Every tap is kept in the shared IntRef so the positive button can save it later; the
		// last entry instead closes this dialog and opens the custom-URL one.
		selectedIndex.element = which
		if (which == baseUrlOverrides.lastIndex) {
			di.dismiss()
			showCustomUrlDialog(context, onBaseUrlChanged)
		}
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onOverrideConfirmed(selectedIndex: Ref.IntRef, baseUrlOverrides: Array<String>, onBaseUrlChanged: () -> Unit, di: DialogInterface, i: Int) {
		val oldBaseUrl = baseUrl

		// Save new base URL
		setOverrideBaseUrl(if (selectedIndex.element == 0) null else baseUrlOverrides.getOrNull(selectedIndex.element))

		// Example: with no override stored, choosing the preset prod entry stores that string, yet
		// baseUrl stays the same, so no callback runs.
		if (oldBaseUrl != baseUrl) {
			onBaseUrlChanged()
		}
	}

	private fun onOverrideReset(onBaseUrlChanged: () -> Unit, @Suppress("UNUSED_PARAMETER") di: DialogInterface, i: Int) {
		// Custom URLs are dropped before the override, so the next chooser shows only the presets.
		setCustomOverrides(null)

		val oldBaseUrl = baseUrl

		// Save new base URL
		setOverrideBaseUrl(null)

		if (oldBaseUrl != baseUrl) {
			onBaseUrlChanged()
		}
	}

	private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
		val view = View.inflate(context, R.layout.single_line_text_input_dialog_contents, null)
		val editor = view.findViewById<EditText>(R.id.edit_text).apply {
			setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
			setText("https://" + ".host.example", TextView.BufferType.EDITABLE)
			// Cursor right after "https://", so a subdomain can be typed
			setSelection(8)
		}

		val dialog = MaterialAlertDialogBuilder(context)
			.setTitle2("Enter custom Flap base URL")
			.setView(view)
			.setPositiveButton(R.string.ok) { di, i -> onCustomUrlConfirmed(editor, context, di, i) }
			.setNegativeButton(R.string.cancel, null)
			.setOnDismissListener { onCustomUrlDismissed(context, onBaseUrlChanged, it) }
			.create().apply {
				window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
			}
		dialog.show()

		// Focus plus SOFT_INPUT_STATE_VISIBLE brings up the keyboard on the pre-filled field.
		editor.requestFocus()
	}

	private fun onCustomUrlConfirmed(editor: EditText, context: Context, @Suppress("UNUSED_PARAMETER") di: DialogInterface, i: Int) {
		val url = editor.text.toString().trim()
		// When the URL does not parse, only a toast is shown and nothing is stored.
		if (url.toHttpUrlOrNull() == null) {
			Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
		} else if (!allowedBaseUrls.contains(url)) {
			// NOTE: This may mutate customOverrides
			(customOverrides ?: LinkedHashSet()).run {
				add(url)
				setCustomOverrides(this)
			}
		}
	}

	// Runs after OK, Cancel or any other dismissal, so the chooser always returns.
	private fun onCustomUrlDismissed(context: Context, onBaseUrlChanged: () -> Unit, @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
		// Show outer dialog again
		showBaseUrlChooser(context, onBaseUrlChanged)
	}

	fun showBaseUrlChooser(context: Context, onBaseUrlChanged: () -> Unit) {
		// The set keeps insertion order and drops duplicates, so the add-custom entry ends up
		// last, matching the lastIndex check.
		val baseUrlOverrides = buildSet {
			add("(Follow app default):\nhttps://prod.host.example")
			addAll(customOverrides ?: emptyList())
			addAll(allowedBaseUrls)
			add("(Add custom URL…)")
		}.toTypedArray()
		// The IntRef is shared by the item, Use and Reset lambdas; it starts at the stored
		// override's position, or 0 when none is stored.
		val selectedIndex = Ref.IntRef().apply { element = overrideBaseUrl?.let(baseUrlOverrides::indexOf) ?: 0 }

		MaterialAlertDialogBuilder(context)
			.setTitle2("Override Flap base URL")
			.setSingleChoiceItems(baseUrlOverrides as Array<CharSequence>, selectedIndex.element) { di, i -> onOverrideItemSelected(selectedIndex, baseUrlOverrides, context, onBaseUrlChanged, di, i) }
			.setPositiveButton(R.string.use) { di, i -> onOverrideConfirmed(selectedIndex, baseUrlOverrides, onBaseUrlChanged, di, i) }
			.setNegativeButton(R.string.cancel, null)
			.setNeutralButton("Reset") { di, i -> onOverrideReset(onBaseUrlChanged, di, i) }
			.show()
	}
}
