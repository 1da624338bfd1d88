/*
 * Makes a checkbox preference act as a radio choice. A radio widget layout is set at construction,
 * and clicks on an entry that is already checked are ignored, so the entry never unchecks itself.
 */
package flipboard.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.CheckBoxPreference
import res.R

/**
 * A checkbox preference drawn as a radio button, for one-of-several choices. Tapping it checks
 * it; tapping it again leaves it checked (the screen unchecks the others).
 */
class RadioButtonPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : CheckBoxPreference(context, attrs) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radiobutton
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
