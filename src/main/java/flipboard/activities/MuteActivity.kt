/*
 * Lists the user's muted source domains and muted authors, each row with a button that toggles
 * whether that entry stays muted. The adapter builds its rows once from the user state read in
 * onCreate, domains first and then authors. Each row item carries an isChecked flag that starts
 * true. Taps only flip that flag and restyle the button. Nothing reaches the account until the
 * activity is finishing, when onPause passes every unchecked author and domain to the unmute
 * calls.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import core.R
import flipboard.gui.TooltipWindow
import flipboard.model.UserState
import extensions.getAttrColor
import extensions.getDrawableCompat
import extensions.tint as withTint
import util.setTextWithInlineDrawable

class MuteActivity : FlipboardActivity() {
    private lateinit var state: UserState.State
    private lateinit var muteAdapter: MuteAdapter

    override fun getUsageName() = "mute"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        // state must be assigned before MuteAdapter is constructed, because the adapter's init
        // block reads it to build the rows; assigning it later would throw for an uninitialized
        // lateinit property.
        state = mgr.user.stateCopy.state
        setContentView(R.layout.activity_mute)
        toolbar.setTitle(getText(R.string.mute_title))
        val emptyStateView = setupEmptyState()
        // The view starts hidden, and the adapter's list callback shows it only when the submitted
        // list is empty.
        emptyStateView.visibility = View.GONE
        muteAdapter = MuteAdapter({ isEmpty ->
            emptyStateView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        })
        findViewById<RecyclerView>(R.id.mute_list).adapter = muteAdapter
    }


    override fun onPause() {
        super.onPause()
        // Pending toggles are committed only when the screen is actually closing. Pausing it to
        // switch apps leaves them in the adapter items and does not touch the account.
        if (isFinishing) {
            commitChanges()
        }
    }

    // Items the user toggled off are unmuted when the screen closes.
    private fun commitChanges() {
        // Only items flipped to unchecked are collected, so rows the user never tapped stay muted.
        // Each unmute call is skipped when its list is empty.
        val toRemove = muteAdapter.mutedAuthorItems.filterNot { it.isChecked }.map { it.author }
        if (toRemove.isNotEmpty()) {
            mgr.user.unmuteAuthors(toRemove)
        }

        val mutedSources = muteAdapter.mutedDomainItems.filterNot { it.isChecked }.map { it.name }
        if (mutedSources.isNotEmpty()) {
            mgr.user.unmuteSourceDomains(mutedSources)
        }

        // RESULT_OK is set on every commit, even when nothing was unmuted.
        setResult(RESULT_OK)
    }

    private fun setupEmptyState(): View {
        findViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.mute_list_empty_title)
        val optionDrawable = getDrawableCompat(R.drawable.ic_more_vertical).withTint(getAttrColor(R.attr.iconColor))
        val optionsDrawable = findViewById<TextView>(R.id.mute_list_empty_message)
        optionsDrawable.setTextWithInlineDrawable(getString(R.string.mute_list_empty_message), optionDrawable, '\u22EE')
        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener { showOptions(it) }
        return findViewById(R.id.mute_list_empty_root)
    }

    private fun showOptions(optionsView: View) {
        val itemActionMenu = TooltipWindow(
            context = this,
            view = optionsView,
            orientation = TooltipWindow.Orientation.VERTICAL,
            onDismissTitleRes = R.string.mute_list_empty_tooltip,
            showArrow = false
        )
        itemActionMenu.setDismissOnTouch(true)
        itemActionMenu.show()
    }

    /**
     * isChecked true means the entry stays muted; it defaults to true because every row starts out
     * as a current mute.
     */
    private abstract inner class MuteListItem(
        val name: String,
        var isChecked: Boolean = true
    )

    /**
     * The row label is the author's display name, falling back to the username and then to an
     * empty string when both are null.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) : MuteListItem(author.authorDisplayName ?: author.authorUsername ?: "")

    private inner class MutedDomainItem(name: String) : MuteListItem(name)

    private inner class MuteAdapter(private val onListUpdated: (Boolean) -> Unit) : ListAdapter<MuteListItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteListItem>() {

        /**
         * Rows are matched by name alone, and their contents are compared only by the isChecked
         * flag.
         */
        override fun areItemsTheSame(oldItem: MuteListItem, newItem: MuteListItem) = oldItem.name == newItem.name

        override fun areContentsTheSame(oldItem: MuteListItem, newItem: MuteListItem) =
            oldItem.isChecked == newItem.isChecked
    }) {
        // Property initializers run in declaration order, so these lists already exist when the
        // init block below fills them.
        var mutedAuthorItems = mutableListOf<MutedAuthorItem>()
            private set
        var mutedDomainItems = mutableListOf<MutedDomainItem>()
            private set

        // When the data or either list is null, that kind of row is left out. The displayed list
        // is a new concatenation holding the same item objects, so flags set by taps are visible
        // to commitChanges through these backing lists.
        init {
            state.data?.mutedSourceDomains?.let { mutedSources ->
                mutedDomainItems.addAll(mutedSources.map { MutedDomainItem(it) })
            }
            state.data?.mutedAuthors?.let { mutedAuthors ->
                mutedAuthorItems.addAll(mutedAuthors.map { MutedAuthorItem(it) })
            }
            // Domains come first: two domains and one author give the domains positions 0 and 1
            // and the author position 2.
            submitList(mutedDomainItems + mutedAuthorItems)
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is MutedAuthorItem -> {
                    holder.nameView.text = item.name
                    holder.bindChecked(item.isChecked)
                    holder.muteButton.setOnClickListener {
                        toggleAuthor(item, holder, it)
                    }
                }
                is MutedDomainItem -> {
                    holder.nameView.text = item.name
                    holder.bindChecked(item.isChecked)
                    holder.muteButton.setOnClickListener {
                        toggleDomain(item, holder, it)
                    }
                }

            }
        }

        private fun toggleAuthor(item: MutedAuthorItem, holder: MuteViewHolder, view: View) {
            // The flag is changed on the item object itself, so a later rebind of this row and
            // commitChanges both see it; no new list is submitted.
            item.isChecked = !item.isChecked
            holder.bindChecked(item.isChecked)
        }

        private fun toggleDomain(item: MutedDomainItem, holder: MuteViewHolder, view: View) {
            item.isChecked = !item.isChecked
            holder.bindChecked(item.isChecked)
        }

        override fun onCurrentListChanged(previousList: MutableList<MuteListItem>, currentList: MutableList<MuteListItem>) {
            super.onCurrentListChanged(previousList, currentList)
            // Each list swap reports whether the list is empty, and that result sets the
            // empty-state view's visibility.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.mute_list_row, parent, false)
            return MuteViewHolder(view)
        }
    }

    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(R.id.mute_list_item_name)
        val muteButton: Button = root.findViewById(R.id.mute_list_item_mute)

        fun bindChecked(isChecked: Boolean) {
            // A selected button marks a row that will be unmuted. A still-muted row shows the
            // unmute string, and an unchecked row shows the mute string.
            muteButton.isSelected = !isChecked
            if (isChecked) {
                muteButton.setText(R.string.unmute)
            } else {
                muteButton.setText(R.string.mute)
            }
        }
    }

}
