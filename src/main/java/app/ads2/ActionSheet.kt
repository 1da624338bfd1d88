package app.ads2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.lazyDimenFromContext
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.colorRes
import util.resolveColor
import util.setDrawableOrHide
import extensions.setTextOrHide

/**
 * Creates a customizable bottom sheet modal dialog that holds a list of actions and other views.
 */
class ActionSheet(private val context: Context) {

    private val dialog: BottomSheetDialog
    private val contentView: ViewGroup
    private val actionContainer: ViewGroup
    private val dividerMargin: Int by lazyDimenFromContext(context, DimenRes.divider_margin)
    private val dividerHeight: Int by lazyDimenFromContext(context, DimenRes.divider_height)
    private val dividerColor: Int = context.colorRes(ColorRes.divider_color)
    private val textColor: Int = context.colorRes(ColorRes.text_color)
    /**
     * Icons default to the same color resource as text.
     */
    private val iconColor: Int = context.colorRes(ColorRes.text_color)
    private val doneButton: View
    private var loadingView: LoadingFrameLayout?= null
    /**
     * Counts actions, custom views and the loading spinner; dividers and headers are not counted.
     * show() refuses to display while it is zero.
     */
    private var actionCount: Int = 0

    init {
        this.dialog = BottomSheetDialog(this.context)
        // Inflated without a parent; it is attached to the dialog only in show().
        this.contentView = LayoutInflater.from(this.context).inflate(LayoutRes.action_sheet, null) as ViewGroup
        this.actionContainer = this.contentView.findViewById(IdRes.bottom_sheet_content_view)
        this.doneButton = this.contentView.findViewById(IdRes.bottom_sheet_done_button)
    }

    /**
     * Adds an action to the bottom sheet, inflating a new list item for it. Does nothing if the title is blank.
     *
     * @param title                 The title for this item.
     * @param description           The description for this item. Optional.
     * @param titleTextColor        The color of the title text. Optional, defaults to the sheet's text color.
     * @param descriptionTextColor  The color of the description text. Optional, defaults to the sheet's text color.
     * @param image                 The image for this item. Optional, defaults to nothing.
     * @param imageTint             The color to tint the image. Optional, defaults to the sheet's icon color.
     * @param enableSelection       If true, the selected icon will be visible. Defaults to false.
     * @param titleRightDrawable    A drawable shown to the right of the title. Optional.
     * @param dismissOnClick        True if the dialog should automatically dismiss when clicking this item. Defaults to true.
     * @param onActionClickListener A non-null callback to run when this item is clicked.
     *
     * @return                      The ActionSheet itself, to chain method calls.
     */
    fun addAction(title: CharSequence,
                  description: CharSequence? = null,
                  titleTextColor: Int = textColor,
                  descriptionTextColor: Int = textColor,
                  image: Drawable? = null,
                  imageTint: Int = iconColor,
                  enableSelection: Boolean = false,
                  titleRightDrawable: Drawable? = null,
                  dismissOnClick: Boolean = true,
                  onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        // Blank or whitespace-only titles add nothing and leave actionCount unchanged.
        if (title.isNotBlank()) {
            val actionHolder = ActionListItemHolder(this.actionContainer)
            actionHolder.itemView.setOnClickListener {
                onActionClickListener.invoke(actionHolder)
                // The listener runs before the dialog is dismissed.
                if (dismissOnClick) {
                    dialog.dismiss()
                }
            }
            actionHolder.titleView.text = title
            actionHolder.titleView.setTextColor(titleTextColor)

            actionHolder.descriptionView.setTextOrHide(description)

            actionHolder.descriptionView.setTextColor(descriptionTextColor)

            if (titleRightDrawable != null) {
                // setCompoundDrawables uses the drawable's existing bounds, so the drawable must
                // have bounds set to appear.
                actionHolder.titleView.setCompoundDrawables(null, null, titleRightDrawable, null)
                actionHolder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.title_drawable_padding)
            }

            actionHolder.iconView.setDrawableOrHide(image)
            // The tint is applied even when no image is set.
            actionHolder.iconView.setColorFilter(imageTint)

            actionHolder.selectedIconView.visibility = if (enableSelection) View.VISIBLE else View.GONE

            this.actionContainer.addView(actionHolder.itemView)
            actionCount++
        }

        return this
    }

    /**
     * Same as [addAction] but accepts resIds instead of strings. Does nothing if titleResId is 0.
     *
     * @param titleResId            The resId of the String title for this item.
     * @param descriptionRes        The resId for the description for this item. Optional.
     * @param titleTextColorRes     The resId of the color of the title text. Optional, defaults to the sheet's text color.
     * @param descriptionTextColorRes The resId of the color of the description text. Optional, defaults to the sheet's text color.
     * @param imageRes              The resId of the image for this item. Optional, defaults to nothing.
     * @param imageTintRes          The resId of the color to tint the image. Optional, defaults to the sheet's icon color.
     * @param enableSelection       If true, the selected icon will be visible. Defaults to false.
     * @param titleRightDrawable    A drawable shown to the right of the title. Optional.
     * @param dismissOnClick        True if the dialog should automatically dismiss when clicking this item. Defaults to true.
     * @param onActionClickListener A non-null callback to run when this item is clicked.
     *
     * @return                      The ActionSheet itself, to chain method calls.
     */
    fun addActionRes(titleResId: Int,
                     descriptionRes: Int = 0,
                     titleTextColorRes: Int = 0,
                     descriptionTextColorRes: Int = 0,
                     imageRes: Int = 0,
                     imageTintRes: Int = 0,
                     enableSelection: Boolean = false,
                     titleRightDrawable: Drawable? = null,
                     dismissOnClick: Boolean = true,
                     onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {

        // Zero means "not set" for every resource id here; a zero title adds nothing and returns
        // the sheet unchanged.
        return if (titleResId != 0) {
            val title = this.context.resources.getString(titleResId)
            val description = if (descriptionRes != 0) this.context.resources.getString(descriptionRes) else null
            // Unset colors fall back to the same defaults addAction uses.
            val titleColor = if (titleTextColorRes != 0) this.context.resolveColor(titleTextColorRes) else textColor
            val descriptionColor = if (descriptionTextColorRes != 0) this.context.resolveColor(descriptionTextColorRes) else textColor
            val image = if (imageRes != 0) ContextCompat.getDrawable(this.context, imageRes) else null
            val tintColor = if (imageTintRes != 0) this.context.resolveColor(imageTintRes) else iconColor

            this.addAction(title, description, titleColor, descriptionColor, image, tintColor, enableSelection, titleRightDrawable,
                    dismissOnClick, onActionClickListener)
        } else this
    }

    /**
     * Same as [addActionRes] with an icon: [iconRes] is the image (0 for none) and [iconTint] the
     * colour resource to tint it with (0 for the sheet's icon colour).
     */
    fun addAction(titleResId: Int,
                  iconRes: Int = 0,
                  iconTint: Int = 0,
                  dismissOnClick: Boolean = true,
                  onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet =
        addActionRes(titleResId, imageRes = iconRes, imageTintRes = iconTint, dismissOnClick = dismissOnClick,
                onActionClickListener = onActionClickListener)

    /** Same as [addAction] for a plain text row with an optional [icon]. */
    fun addTextAction(text: CharSequence,
                      icon: Drawable? = null,
                      dismissOnClick: Boolean = true,
                      onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet =
        addAction(text, image = icon, dismissOnClick = dismissOnClick, onActionClickListener = onActionClickListener)

    /** A row titled by [titleResId] that shows the selected mark when [isSelected]. */
    fun addItem(titleResId: Int,
                isSelected: Boolean,
                onAction: (ActionListItemHolder) -> Unit): ActionSheet =
        addActionRes(titleResId, enableSelection = isSelected, onActionClickListener = onAction)

    /** Same as [addAction]: a row with [title], an optional [description] and [titleColor]. */
    fun addItem(title: CharSequence,
                description: CharSequence? = null,
                titleColor: Int = textColor,
                onAction: (ActionListItemHolder) -> Unit): ActionSheet =
        addAction(title, description, titleTextColor = titleColor, onActionClickListener = onAction)

    /**
     * Adds a generic custom view to the bottom sheet.
     *
     * @param view  A custom View to add to the bottom sheet
     * @return      The ActionSheet itself, to chain method calls.
     */
    fun addCustomView(view: View): ActionSheet {
        // Custom views count as actions, so a sheet holding only a custom view can be shown.
        this.actionContainer.addView(view)
        actionCount++

        return this
    }

    /** Adds a row view built by the caller; the same as [addCustomView]. */
    fun addItem(view: View): ActionSheet = addCustomView(view)

    /**
     * Adds a divider to the bottom sheet.
     *
     * @param dividerColorResId A resId for the color of the divider. Optional, defaults to a color from the theme.
     * @return                  The ActionSheet itself, to chain method calls.
     */
    fun addDivider(dividerColorResId: Int = 0): ActionSheet {
        // Dividers are not counted, so a sheet of only dividers will not show.
        val divider = View(this.context)
        divider.setBackgroundColor(if (dividerColorResId != 0) this.context.resolveColor(dividerColorResId) else this.dividerColor)
        // Spans the full width minus dividerMargin on each side, dividerHeight tall.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dividerHeight)
        layoutParams.leftMargin = this.dividerMargin
        layoutParams.rightMargin = this.dividerMargin
        this.actionContainer.addView(divider, layoutParams)

        return this
    }

    /**
     * Adds a section header to the bottom sheet to indicate that the following list items are related. If used,
     * should generally appear before other list items.
     *
     * @param headerText  The text for the header title.
     * @return            The ActionSheet itself, to chain method calls.
     */
    fun addSectionHeader(headerText: CharSequence): ActionSheet {
        // Inflated against the container to get its layout params, but attached only by the
        // addView below; headers are not counted.
        val headerView = LayoutInflater.from(this.context).inflate(LayoutRes.action_sheet_section_header, this.actionContainer, false) as TextView
        headerView.text = headerText
        this.actionContainer.addView(headerView)

        return this
    }

    /** Same as [addSectionHeader] with the text of [headerResId]. */
    fun addSectionHeader(headerResId: Int): ActionSheet = addSectionHeader(context.getString(headerResId))

    /**
     * Adds a header to the bottom sheet. If used, should generally appear before other list items.
     *
     * @param stringResId  The resId for the header title.
     * @return             The ActionSheet itself, to chain method calls.
     */
    fun addHeaderRes(stringResId: Int): ActionSheet {
        val resources = this.actionContainer.context.resources
        val title = resources.getString(stringResId)
        return addHeader(title)
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        val headerView = LayoutInflater.from(this.context).inflate(LayoutRes.action_sheet_header, this.actionContainer, false) as TextView
        headerView.text = headerText
        this.actionContainer.addView(headerView)

        return this
    }

    /**
     * Dismisses the bottom sheet, regardless of if it has been shown yet.
     */
    fun dismiss() {
        this.dialog.dismiss()
    }

    /**
     * Inflates an arbitrary layout against the list container without adding it. This is for cases when actions aren't
     * enough and a more custom view is needed.
     */
    fun inflateLayout(layoutResId: Int): View {
        // The returned view is not attached; the caller adds it, for example through
        // addCustomView.
        return LayoutInflater.from(this.context).inflate(layoutResId, this.actionContainer, false)
    }

    /**
     * Set the bottom sheet in to a loading state. When called with 'true', adds a spinner unless one is already shown;
     * when called with 'false', removes the spinner if there is one.
     */
    fun setLoading(showLoading: Boolean): ActionSheet {
        // Repeated true calls keep a single spinner; false with no spinner does nothing.
        if (showLoading && loadingView == null) {
            val loadingView = LoadingFrameLayout(this.context)
            actionContainer.addView(loadingView)
            // The spinner counts as an action, so a sheet in a loading state alone can be shown.
            actionCount++
            this.loadingView = loadingView
        } else if (!showLoading) {
            loadingView?.let {
                actionContainer.removeView(it)
                actionCount--
                loadingView = null
            }
        }

        return this
    }

    /**
     * Optional handler that will be passed the cancellation event when the dialog is cancelled
     */
    fun setCancelHandler(onCancelListener: DialogInterface.OnCancelListener) {
        this.dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Optional handler that will be called when the dialog is dismissed.
     */
    fun setDismissHandler(onDismissListener: DialogInterface.OnDismissListener) {
        this.dialog.setOnDismissListener(onDismissListener)
    }

    /** Runs [onDismiss] when the sheet is dismissed, however that happens. */
    fun setOnDismissListener(onDismiss: () -> Unit) {
        this.dialog.setOnDismissListener { onDismiss() }
    }

    /** Same as [addHeaderRes]: the sheet's title from the string [stringResId]. */
    fun setHeader(stringResId: Int): ActionSheet = addHeaderRes(stringResId)

    /**
     * Shows the bottom sheet dialog.
     */
    fun show() {
        // With nothing counted the sheet is not shown; a non-fatal is logged instead of throwing.
        if (actionCount < 1) {
            logNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }

        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Shows the done button of the bottom sheet and expands the sheet when it is shown. Useful when offering the
     * selection of multiple options.
     *
     * @param onConfirmClickListener A non-null callback to run when the button is clicked.
     */
    fun setConfirmAction(onConfirmClickListener: View.OnClickListener) {
        this.doneButton.visibility = View.VISIBLE
        this.doneButton.setOnClickListener(onConfirmClickListener)
        // Replaces any show listener set earlier on this dialog.
        this.dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object ActionSheetFactory {
        /**
         * Creates a new ActionSheet using the given Context.
         *
         * @param context   The context to use for resource resolution and view inflation.
         */
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
