package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import util.ColorUtil
import extensions.getColorCompat

/**
 * {@link ImageView} that changes the image's color depending on whether the
 * view is checked, "pressed" or default, based on a certain set of colors.
 */
open class FLChameleonImageView : ImageView, Checkable {
    /**
     * Color used to tint the one image displayed by this view.
     */
    private var colorStateList: ColorStateList? = null

    /**
     * Whether or not we have a default color.
     */
    private var hasDefaultColor: Boolean = false

    /**
     * Whether or not we have a pressed color.
     */
    private var hasPressedColor: Boolean = false

    /**
     * Whether or not we have a pressed color that's used in the checked state.
     */
    private var hasCheckedPressedColor: Boolean = false

    /**
     * Whether to tint the child with the default color only, regardless of its state.
     */
    private var useColorFilter: Boolean = false

    /**
     * Whether the view is currently checked or not.
     */
    private var checked: Boolean = false

    /**
     * Default color for the child.
     */
    private var defaultColor: Int = Color.GRAY

    /**
     * Color to use for the child when the view's "pressed" state is true.
     */
    private var pressedColor: Int = Color.DKGRAY

    /**
     * Color to use for the child when the view's "checked" state is true.
     */
    private var checkedColor: Int = Color.GRAY

    /**
     * Color to use for the child when the view's "checked" and "pressed" state is true.
     */
    private var checkedPressedColor: Int = Color.DKGRAY

    /**
     * Simple constructor to use when instantiating a view from code.
     *
     * @param context the context in which the view will be instantiated
     */
    constructor(context: Context) : super(context) {
        // Without attributes hasDefaultColor is false, so no tint is applied until a color setter
        // is called.
        updateColors()
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context the context in which the view will be instantiated
     * @param attrs   the attributes recovered from the XML <component>
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updateColors()
    }

    /**
     * Perform inflation from XML and apply a style from the current theme.
     *
     * @param context      the context in which the view will be instantiated
     * @param attrs        the attributes recovered from the XML <component>
     * @param defStyleAttr the default style to apply to this view
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
        updateColors()
    }

    /**
     * Update colors for the different states.
     */
    private fun updateColors() {
        if (!hasDefaultColor) {
            // Without a default color the view shows the image untinted.
            clearColors()
        } else if (useColorFilter) {
            // One fixed filter is used here, and drawableStateChanged leaves it unchanged.
            colorFilter = ColorUtil.createColorFilter(defaultColor)
        } else {
            // Create pressed color if no pressed color was provided
            if (!hasPressedColor) {
                pressedColor = ColorUtil.deriveColor(defaultColor, 0.67f)
                // The derived color counts as provided until a setter resets the flag. This is how
                // a new default color gets a freshly derived pressed color.
                hasPressedColor = true
            }

            // Create checked+pressed color if none was provided
            if (!hasCheckedPressedColor) {
                checkedPressedColor = ColorUtil.deriveColor(checkedColor, 0.67f)
                hasCheckedPressedColor = true
            }

            // ColorStateList returns the first spec that matches, so checked+pressed must come
            // before checked and pressed. The empty spec matches every state and must come last.
            val states = arrayOf(
                    intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf())
            val colors = intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor)

            colorStateList = ColorStateList(states, colors)
            // Re-apply the tint for the current state
            refreshDrawableState()
        }
    }

    /**
     * Read the XML attributes and initialize member variables.
     *
     * @param context the context in which the view will be instantiated
     * @param attrs   the attributes recover from XML
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView, 0, 0)
            useColorFilter = typedArray.getBoolean(R.styleable.FLChameleonImageView_useColorFilter, false)
            // Colors keep their current values unless the corresponding attribute is present
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = typedArray.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
                hasDefaultColor = true
            }
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
                hasPressedColor = true
            }
            // This falls back to defaultColor, so it must be read after defaultColor. Without the
            // attribute, checked looks the same as default.
            checkedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
                hasCheckedPressedColor = true
            }
            // The TypedArray is recycled only after every attribute has been read.
            typedArray.recycle()
        }
    }

    /**
     * Remove the different child colors and let {@link android.widget.ImageView} do its default
     * behavior.
     */
    fun clearColors() {
        // With the state list null, drawableStateChanged applies no filter.
        colorStateList = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    /**
     * Checked and unchecked share the same pair of colors, and no pressed color is derived.
     */
    fun setCheckedColors(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        checkedPressedColor = pressedColor
        hasCheckedPressedColor = true
        updateColors()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Update the child's color
        val colors = colorStateList
        if (!useColorFilter && colors != null) {
            // defaultColor is returned only if no spec matches. The empty spec matches every
            // state, so this fallback is not normally reached.
            colorFilter = ColorUtil.createColorFilter(colors.getColorForState(drawableState, defaultColor))
        }
    }

    /**
     * Resetting both flags makes updateColors derive new pressed colors from these colors.
     */
    fun setDefaultAndCheckedColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    override fun setChecked(checked: Boolean) {
        this@FLChameleonImageView.checked = checked
        // This rebuilds the drawable state through onCreateDrawableState, which in turn triggers
        // drawableStateChanged.
        refreshDrawableState()
    }

    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        // The checked color follows the default, and the pressed variants are derived again from
        // it.
        checkedColor = defaultColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(context.getColorCompat(colorRes))
    }
    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        setChecked(!checked)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved because mergeDrawableStates writes state_checked into the
        // returned array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    companion object {

        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
