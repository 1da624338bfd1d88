/*
 * Builds the dialog's view in code: a title, a Field text box, an optional length counter and two
 * buttons, all set up from fields the setters fill before show. The buttons are plain views, not
 * AlertDialog buttons, so they never close the dialog by themselves. A tap calls the listener's
 * onPositive or onNegative, or dismisses when no listener is set. The listener finds the box
 * through editText and checks it with Field.isValid against validators. The settings are plain
 * fields, so a fragment the system recreates starts from these defaults.
 */
package dialogs

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import validation.TextValidator

/**
 * A dialog with a title, one text field and two buttons. The buttons don't close the dialog by
 * themselves: the positive button goes to the listener's onPositive (which checks the field with
 * [EditTextDialog.Field.isValid] and dismisses), the negative one to onNegative. The dialog's
 * own view holds the field, so listeners can hide the keyboard from it when it is dismissed.
 */
class EditTextDialog : DialogFragment() {

    /** The rules the text must meet before the positive button is accepted. */
    val validators: MutableList<TextValidator> = ArrayList()

    /** The text field, once the dialog's view exists; null before. */
    var editText: Field? = null
        /**
         * Assigned only at the end of onCreateView, so it stays null until the view is built.
         */
        private set

    private var listener: BaseDialogAction? = null
    /**
     * 0 means no title view is added.
     */
    private var titleRes = 0
    private var positiveRes = android.R.string.ok
    private var negativeRes = android.R.string.cancel
    private var inputType = InputType.TYPE_CLASS_TEXT
    /**
     * Each of these limits counts only when above 0.
     */
    private var maxLength = 0
    private var maxLines = 0
    private var lines = 0
    private var multiline = false
    private var counterEnabled = false
    private var text: CharSequence? = null

    fun setTitle(titleRes: Int) { this.titleRes = titleRes }
    fun setTitleRes(titleRes: Int) = setTitle(titleRes)
    fun setPositiveButton(textRes: Int) { positiveRes = textRes }
    fun setPositiveRes(textRes: Int) = setPositiveButton(textRes)
    fun setNegativeButton(textRes: Int) { negativeRes = textRes }
    fun setNegativeRes(textRes: Int) = setNegativeButton(textRes)
    fun setListener(listener: BaseDialogAction?) { this.listener = listener }
    fun setOnAction(listener: BaseDialogAction?) = setListener(listener)

    /** Whether the back key or a tap outside closes the dialog. */
    fun setDismissible(dismissible: Boolean) { isCancelable = dismissible }

    /** Whether a tap outside the dialog closes it (the back key still does). */
    fun setDismissOnOutsideTouch(dismiss: Boolean) {
        // Before the dialog exists, the value is stored and applied in onStart.
        dialog?.setCanceledOnTouchOutside(dismiss) ?: run { outsideTouchDismisses = dismiss }
    }
    /**
     * Starts as true, so by default a tap outside cancels, as long as the dialog is cancelable.
     */
    private var outsideTouchDismisses = true

    /** The field's input type flags; the text class is always added. */
    fun setInputType(type: Int) { inputType = type or InputType.TYPE_CLASS_TEXT }
    fun setMaxLength(length: Int) { maxLength = length }
    fun setMaxLines(count: Int) { maxLines = count }
    fun setLines(count: Int) { lines = count }
    fun setMultiline(multi: Boolean) { multiline = multi }

    /** Shows "length/max" under the field (with a max length set). */
    fun setCounterEnabled(enabled: Boolean) { counterEnabled = enabled }
    fun setText(text: CharSequence?) { this.text = text }
    fun setInputText(text: CharSequence?) = setText(text)

    fun show(activity: FragmentActivity, tag: String) {
        // Shows nothing once the activity is finishing or its state is saved, since committing the
        // fragment then would throw.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        show(activity.supportFragmentManager, tag)
    }

    fun present(activity: FragmentActivity, tag: String) = show(activity, tag)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16dp to pixels; at density 2.0 that is 32 px on three sides and 16 px at the
        // bottom.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        if (titleRes != 0) {
            root.addView(TextView(context).apply {
                setText(titleRes)
                textSize = 20f
                setPadding(0, 0, 0, pad / 2)
            })
        }
        val field = Field(context, validators)
        var type = inputType
        // setMultiline adds the multi-line flag on top of whatever setInputType stored.
        if (multiline) type = type or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        field.inputType = type
        // Input beyond maxLength is refused as it is typed.
        if (maxLength > 0) field.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        if (lines > 0) field.setLines(lines)
        if (maxLines > 0) field.maxLines = maxLines
        // With no multi-line flag and neither lines nor maxLines set, the field stays on one line.
        if (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0 && lines == 0 && maxLines == 0) field.isSingleLine = true
        text?.let { field.setText(it) }
        // Puts the cursor after any preset text, or at 0 when there is none.
        field.setSelection(field.text?.length ?: 0)
        root.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The counter needs both the flag and a maxLength; it shows, for example, "12/40" and
        // updates after every edit.
        if (counterEnabled && maxLength > 0) {
            val counter = TextView(context).apply { gravity = Gravity.END }
            fun update() { counter.text = "${field.text?.length ?: 0}/$maxLength" }
            update()
            field.doAfterTextChanged { update() }
            root.addView(counter, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        buttons.addView(Button(context).apply {
            setText(negativeRes)
            // onNegative returns Unit, so the elvis branch runs only when there is no listener;
            // with one, closing is the listener's job.
            setOnClickListener { listener?.onNegative(this@EditTextDialog) ?: dismiss() }
        })
        buttons.addView(Button(context).apply {
            setText(positiveRes)
            // Likewise, with a listener set, the dialog stays open until the listener's onPositive
            // dismisses it.
            setOnClickListener { listener?.onPositive(this@EditTextDialog) ?: dismiss() }
        })
        root.addView(buttons)
        editText = field
        return root
    }

    override fun onStart() {
        super.onStart()
        // A tap outside cancels only if both the outside flag and isCancelable are true, so
        // setDismissible(false) blocks it either way.
        dialog?.setCanceledOnTouchOutside(outsideTouchDismisses && isCancelable)
    }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    /** The dialog's text field: valid when every validator accepts its text. */
    class Field(context: android.content.Context, private val validators: List<TextValidator>) : AppCompatEditText(context) {
        /**
         * With no validators, all() is true, so any text, even empty, is accepted.
         */
        fun isValid(): Boolean {
            // A null text is checked as an empty string.
            val current: CharSequence = text ?: ""
            return validators.all { it.isValid(current) }
        }
    }
}
