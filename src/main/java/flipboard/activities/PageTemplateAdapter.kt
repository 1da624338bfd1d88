/*
 * Lists every section page template with its name, its description and previews drawn by
 * SectionPageTemplateView, and flags templates that cannot paginate at the current screen size.
 * getView builds each row and asks paginatableTemplates whether the template fits the content
 * view. When the adapter is set as the list's item-click listener, a tap pushes a
 * PageTemplateFragment over the activity content.
 */
package flipboard.activities

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import res.R.dimen as DimenRes

class PageTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {

    private val items: List<SectionPageTemplate> = SectionPageTemplates.allTemplates
    /**
     * Evaluated lazily, on the first getView, because the content view must already be laid out
     * for its size to mean anything. Pixels are turned into dp before matching: a 1080 by 1920 px
     * view at density 3.0 becomes 360 by 640. The result is cached, so later size changes are not
     * picked up.
     */
    private val paginatableTemplates by lazy {
        val density = activity.getResources().getDisplayMetrics().density
        SectionPageTemplates.templatesFor((activity.getContentView().width / density).toInt(), (activity.getContentView().height / density).toInt())
    }
    private val itemMargin: Int = activity.getResources().getDimensionPixelSize(DimenRes.template_preview_spacing)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): SectionPageTemplate {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * convertView is ignored, so every call builds a new row from scratch.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        val root = LinearLayout(activity)
        root.setOrientation(LinearLayout.VERTICAL)
        val padding = root.getResources().getDimensionPixelSize(DimenRes.template_item_padding)
        root.setPadding(padding, padding, padding, padding)
        val name = FLStaticTextView(activity)
        name.setText("Name: " + template.getName())
        root.addView(name)
        val description = FLStaticTextView(activity)
        description.setText("Description: " + template.getDescription())
        root.addView(description)
        // Templates that do not fit the current screen get an extra warning line above their
        // previews.
        if (!paginatableTemplates.contains(template)) {
            val warning = FLStaticTextView(activity)
            warning.setText("Unavailable for pagination on this device")
            root.addView(warning)
        }

        val templatePreviews = LinearLayout(activity)
        templatePreviews.setOrientation(LinearLayout.HORIZONTAL)
        templatePreviews.setGravity(Gravity.CENTER_VERTICAL)

        // Passes true for the portrait preview, along with whether the template can paginate here.
        val portraitTemplate = SectionPageTemplateView(activity, template, true, paginatableTemplates.contains(template))
        // Width 0 with a weight lets the previews share the row by weight.
        templatePreviews.addView(portraitTemplate, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f))

        // Only tablets get a second, landscape preview. With weights 10 and 15, the portrait
        // preview takes 40% of the row width left after the margin and the landscape preview takes
        // 60%.
        if (FlipboardManager.instance.isTablet) {
            val landscapeTemplate = SectionPageTemplateView(activity, template, false, paginatableTemplates.contains(template))
            val landscapeParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0f)
            landscapeParams.leftMargin = itemMargin
            templatePreviews.addView(landscapeTemplate, landscapeParams)
        }

        root.addView(templatePreviews)
        return root
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val template = getItem(position)
        val templateFragment = PageTemplateFragment(template)
        // Adding the fragment over android.R.id.content keeps the list underneath it, and
        // addToBackStack lets Back remove the fragment again.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, templateFragment).addToBackStack(null).commit()
    }
}
