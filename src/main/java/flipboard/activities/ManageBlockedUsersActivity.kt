/*
 * Lists the users blocked on the server and lets each row be toggled between blocked and
 * unblocked, at first only in memory. BlockedUser pairs a user with a mutable isChecked flag that
 * the row click handler flips and saveBlockedUsers later reads. When the activity is finishing,
 * onPause sends one unblock request for every user whose flag is off. The adapter reports after
 * each list change whether the list is empty, which shows or hides the empty view. That view's
 * help control opens a mute options menu.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import extensions.observeOnMain
import util.resolveColor
import extensions.getDrawableCompat as resolveDrawable
import extensions.subscribeOnIo
import extensions.tint
import flipboard.gui.FlipboardToast
import flipboard.gui.MuteOptionsMenu
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager
import res.R.color as ColorRes
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import rx.BindTransformer
import app.events.DefaultObserver
import util.setTextWithInlineDrawable as setEmptyText

class ManageBlockedUsersActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate before the fetch starts; saveBlockedUsers reads its currentList when
     * the screen closes.
     */
    private lateinit var blockAdapter: BlockedUsersAdapter

    /**
     * isChecked true means the user is still blocked. It defaults to true because every fetched
     * user starts out blocked.
     */
    private inner class BlockedUser(val user: FeedSectionLink, var isChecked: Boolean = true)

    private inner class BlockedUsersAdapter(
        private val onListUpdated: (isEmpty: Boolean) -> Unit,
    ) : ListAdapter<BlockedUser, BlockedUserViewHolder>(object : DiffUtil.ItemCallback<BlockedUser>() {
        /**
         * Rows are the same item when they wrap equal users, and their contents differ only when
         * the blocked flag differs.
         */
        override fun areItemsTheSame(oldItem: BlockedUser, newItem: BlockedUser): Boolean {
            return oldItem.user == newItem.user
        }

        override fun areContentsTheSame(oldItem: BlockedUser, newItem: BlockedUser): Boolean {
            return oldItem.isChecked == newItem.isChecked
        }
    }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder {
            return BlockedUserViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    LayoutRes.mute_list_row,
                    parent,
                    false
                )
            )
        }

        // Called after each submitted list is committed. An empty server response, for example,
        // turns the empty view on.
        override fun onCurrentListChanged(
            previousList: MutableList<BlockedUser>,
            currentList: MutableList<BlockedUser>,
        ) {
            super.onCurrentListChanged(previousList, currentList)

            onListUpdated.invoke(currentList.isEmpty())
        }

        override fun onBindViewHolder(holder: BlockedUserViewHolder, position: Int) {
            val item = getItem(position)
            holder.nameView.text = item.user.title
            holder.updateMuteButton(item.isChecked)

            // The flag is flipped on the list's own object and only this holder is redrawn; no new
            // list is submitted, so saveBlockedUsers sees the change through that same object.
            holder.muteButton.setOnClickListener {
                item.isChecked = !item.isChecked
                holder.updateMuteButton(item.isChecked)
            }
        }
    }

    private inner class BlockedUserViewHolder(root: View) :
        RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(IdRes.mute_list_item_name)
        val muteButton: Button = root.findViewById(IdRes.mute_list_item_mute)

        fun updateMuteButton(isChecked: Boolean) {
            // The selected state is the inverse of blocked, so unblocked rows show as selected.
            muteButton.isSelected = !isChecked
            if (isChecked) {
                muteButton.setText(StringRes.block_list_item_blocked)
            } else {
                muteButton.setText(StringRes.block_list_item_unblocked)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_manage_blocked_users)
        this@ManageBlockedUsersActivity.supportToolbar.title = getText(StringRes.block_list_title)
        val emptyView = setupEmptyView()
        // Kept hidden until the first list arrives and the adapter callback sets its visibility.
        emptyView.visibility = View.GONE

        progressController.show()
        blockAdapter = BlockedUsersAdapter { isEmpty ->
            emptyView.isVisible = isEmpty
        }

        val blockedUsersListView = findViewById<RecyclerView>(IdRes.blocked_users_list)
        blockedUsersListView.adapter = blockAdapter

        // The fetch is bound to this activity's lifecycle, runs on the IO scheduler and is handled
        // on the main thread. Every returned item is wrapped as a blocked row.
        FlipboardManager.instance.flapClient.client.getBlockedUsers("flipboard").compose(BindTransformer.from(this)).subscribeOnIo().observeOnMain().doOnNext { response: BlockedUsersResponse ->
            val userList = response.items.map { BlockedUser(it) }
            blockAdapter.submitList(userList)

            refreshEmptyState()
        }.subscribe(DefaultObserver())
    }

    private fun setupEmptyView(): View {
        findViewById<TextView>(IdRes.mute_list_empty_title).setText(StringRes.block_list_empty_title)

        // The overflow icon is tinted with the theme's icon colour, then passed with the vertical
        // ellipsis character to the inline-drawable text helper.
        val emptyIcon = this@ManageBlockedUsersActivity.resolveDrawable(DrawableRes.ic_more_vertical).tint(this@ManageBlockedUsersActivity.resolveColor(ColorRes.icon_tint))
        findViewById<TextView>(IdRes.mute_list_empty_message).apply {
            this.setEmptyText(getString(StringRes.block_list_empty_message), emptyIcon, '\u22ee')
        }

        findViewById<View>(IdRes.mute_list_empty_help).apply {
            this.setOnClickListener {
                showMuteMenu(it)
            }
        }
        // This root is the view that onCreate hides and the adapter callback toggles.
        return findViewById(IdRes.mute_list_empty_root)
    }

    private fun showMuteMenu(anchor: View) {
        val muteOptionsMenu = flipboard.gui.MuteOptionsMenu(
            this, anchor, MuteOptionsMenu.Orientation.VERTICAL, messageResId = StringRes.block_list_empty_help, showArrow = false
        )

        // Lets a tap outside the menu close it.
        muteOptionsMenu.setDismissOnTouchOutside(true)

        muteOptionsMenu.show()
    }

    override fun onPause() {
        super.onPause()

        // Saving only while finishing means a pause without leaving the screen sends nothing, and
        // the changes go out once, as the user leaves.
        if (isFinishing) {
            saveBlockedUsers()
        }
    }

    override fun getScreenName(): String {
        return "manage_blocked_users"
    }

    private fun saveBlockedUsers() {
        // find users who should be unblocked, and unblock them.
        val update = blockAdapter.currentList.filter { it.isChecked.not() }.map { it.user.userID }
        // No request is made when no row was toggled off.
        if (update.isNotEmpty()) {
            FlipboardManager.instance.flapClient.client.unblock(update, "flipboard")
                .compose(BindTransformer.from(this)).subscribeOnIo().observeOnMain().doOnError {
                    FlipboardToast.show(this, getString(StringRes.unblock_users_error))
                }.subscribe(DefaultObserver())
        }
    }
}
