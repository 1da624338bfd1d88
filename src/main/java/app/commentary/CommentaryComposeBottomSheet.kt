/*
 * Shows an item's comment thread in an expanded bottom sheet, with a compose row when the user may
 * reply. newInstance keeps the CommentaryDetail only in memory and the flags in the arguments.
 * onViewCreated turns the detail into a CommentItem for CommentaryViewModel and collects its
 * thread, load-state and count flows while started. The view model's submit and toxic-warning
 * flags are Compose state, so a snapshot write observer schedules syncWithViewModel on the main
 * thread. A posted comment ends in onCommentPosted, which posts a CommentaryChangedEvent and
 * clears the box. Long-pressed comments get the view model's actions, and remove, block and report
 * are confirmed first.
 */
package app.commentary

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.video.MentionState
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.data.models.Commentary
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import events.EventBus
import flipboard.gui.FlipboardBottomSheetDialog
import kotlinx.coroutines.launch
import resources.R

/**
 * The comments of an item in a sheet over the feed: the thread, and a box to add a comment.
 * Its [eventBus] is set by the app's dependency graph (app.config2.AppComponent).
 */
class CommentaryComposeBottomSheet : core.GraphDialogFragment() {

    /**
     * Read only in onCommentPosted. Because it is lateinit, posting a comment before it is set
     * throws UninitializedPropertyAccessException.
     */
    lateinit var eventBus: EventBus

    /**
     * Set only by newInstance and never written to the arguments, so it is null in a sheet the
     * system recreated. Every use checks for null first.
     */
    private var detail: CommentaryDetail? = null
    /**
     * Kept in both this field and the arguments, so it survives recreation even though the detail
     * does not.
     */
    private var causeImmediateCommentPost = false
    /**
     * Passed to the view model as the method of the CommentItem and to initComment.
     */
    private var navFrom: String = ""

    /**
     * Scoped to this fragment, so it outlives view recreation but not the sheet.
     */
    private val viewModel by viewModels<CommentaryViewModel>()

    /**
     * Every view field is cleared in onDestroyView and read null-safely, so no code touches a
     * destroyed view tree.
     */
    private var titleView: TextView? = null
    private var statusView: TextView? = null
    private var listView: RecyclerView? = null
    private var replyingToView: TextView? = null
    private var inputView: EditText? = null
    private var postButton: Button? = null
    /**
     * Belongs to the fragment, not the view, so its revealed set carries over when the view is
     * rebuilt for the same instance.
     */
    private val adapter = CommentsAdapter()

    // The view model keeps its submit and dialog flags in Compose state; a write to any of them is
    // heard here and the views are brought in line on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Disposed in onDestroyView. Until then it hears writes to any snapshot state in the process,
     * not only the view model's.
     */
    private var stateWriteHandle: ObserverHandle? = null
    /**
     * Coalesces writes: three state writes before the main thread runs still post syncState once.
     */
    private var stateSyncPending = false
    /**
     * Keeps a second warning dialog from opening while one is up. It is cleared in the dialog's
     * dismiss listener.
     */
    private var toxicDialogShowing = false
    /**
     * The pending flag is cleared first, so a write made during this sync schedules a fresh pass
     * instead of being lost.
     */
    private val syncState = Runnable {
        stateSyncPending = false
        // Sends apply notifications for pending global snapshot writes before the flags are read
        // back.
        Snapshot.sendApplyNotifications()
        syncWithViewModel()
    }

    /**
     * The only way the sheet gets its detail. A sheet built with the bare constructor dismisses
     * itself in onCreate.
     */
    companion object {
        /**
         * A sheet for the comments of [detail]; with [causeImmediateCommentPost] the comment box
         * has focus at once.
         */
        fun newInstance(detail: CommentaryDetail, causeImmediateCommentPost: Boolean, navFrom: String): CommentaryComposeBottomSheet {
            // The detail is set as a field directly. Only the boolean and the string go into the
            // Bundle.
            return CommentaryComposeBottomSheet().apply {
                this.detail = detail
                this.causeImmediateCommentPost = causeImmediateCommentPost
                this.navFrom = navFrom
                arguments = Bundle().apply {
                    putBoolean("cause_immediate_comment_post", causeImmediateCommentPost)
                    putString("nav_from", navFrom)
                }
            }
        }
    }

    /**
     * Argument values win over the fields. The fields serve as defaults when a key is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            causeImmediateCommentPost = it.getBoolean("cause_immediate_comment_post", causeImmediateCommentPost)
            navFrom = it.getString("nav_from") ?: navFrom
        }
        // The detail is not kept across a recreation of the sheet: without it there is nothing to show.
        if (detail == null) {
            // The state-loss variant is used because this can run while the sheet is being
            // restored.
            dismissAllowingStateLoss()
        }
    }

    /**
     * Both modes resize the window for the keyboard. With causeImmediateCommentPost the keyboard
     * is also asked to show when the window opens.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = FlipboardBottomSheetDialog(requireContext())
        if (causeImmediateCommentPost) {
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        } else {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        return dialog
    }

    override fun onStart() {
        // Runs on every start, so the sheet reopens fully expanded. A dialog of another type is
        // skipped by the safe cast.
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.commentary_compose_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No views are wired without a detail; onCreate has already started the dismissal.
        val detail = detail ?: return
        val context = view.context

        titleView = view.findViewById(R.id.commentary_sheet_title)
        statusView = view.findViewById(R.id.commentary_sheet_status)
        listView = view.findViewById(R.id.commentary_sheet_list)
        replyingToView = view.findViewById(R.id.commentary_sheet_replying_to)
        inputView = view.findViewById(R.id.commentary_sheet_input)
        postButton = view.findViewById(R.id.commentary_sheet_post)

        titleView?.setText(R.string.commentary_sheet_label)
        val subject = view.findViewById<TextView>(R.id.commentary_sheet_subject)
        // Blank counts as missing. A caption of " " with the title "Hi" shows "Hi". When all three
        // are blank, the subject view keeps its layout visibility.
        val subjectText = detail.attribution?.caption?.takeIf { it.isNotBlank() }
            ?: detail.commentary.title?.takeIf { it.isNotBlank() }
            ?: detail.commentary.text?.takeIf { it.isNotBlank() }
        if (subjectText != null) {
            subject.text = subjectText
            subject.visibility = View.VISIBLE
        }

        val layoutManager = LinearLayoutManager(context)
        listView?.layoutManager = layoutManager
        listView?.adapter = adapter
        listView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Near the end of a thread that has more pages, the next page is asked for.
                if (dy > 0 && adapter.hasMorePages &&
                    layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3
                ) {
                    viewModel.loadMoreComments()
                }
            }
        })

        // A read-only sheet hides the compose row but is still reported to the view model as
        // read-only through initComment.
        val isReadOnly = !detail.canReply
        val composeRow = view.findViewById<View>(R.id.commentary_sheet_compose)
        if (isReadOnly) {
            composeRow.visibility = View.GONE
        }
        inputView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit goes to the view model before the button is re-evaluated, so the
                // button sees the current text.
                viewModel.onCommentTextChanged(s?.toString().orEmpty())
                updatePostButton()
            }
        })
        postButton?.setOnClickListener { postComment(forceUpload = false) }
        // Tapping the "replying to" banner returns to a top-level comment.
        replyingToView?.setOnClickListener { setReplyTarget(null) }

        // The item's navFrom is the detail's actionFrom, while the sheet's own navFrom goes in as
        // method. The filter is the enum constant's name, or null when no filter is set.
        val commentItem = CommentItem(
            threadId = detail.socialActivityId,
            itemId = detail.itemId,
            remoteId = detail.sourceSectionRemoteId,
            service = detail.service,
            attribution = detail.attribution,
            navFrom = detail.actionFrom,
            method = navFrom,
            filter = detail.filterType?.name,
        )
        // The view model is given the item before any of its flows are collected below.
        viewModel.initComment(commentItem, isReadOnly, navFrom)
        viewModel.trackSocialCardView()

        // Shown until the first thread other than the shared empty one arrives in showThread.
        statusView?.setText(R.string.commentary_sheet_loading)
        statusView?.visibility = View.VISIBLE

        // Each write posts syncState at most once until that runnable has run.
        stateWriteHandle = Snapshot.registerGlobalWriteObserver {
            if (!stateSyncPending) {
                stateSyncPending = true
                mainHandler.post(syncState)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are cancelled when the view stops and started again on the next
            // start. Each flow gets its own child coroutine so one collection does not block the
            // others.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.getCommentsThread().collect { showThread(it) }
                }
                launch {
                    viewModel.getCommentsLoadState().collect { showLoadState(it) }
                }
                launch {
                    viewModel.getCommentCount().collect { count ->
                        if (count > 0) {
                            titleView?.text = getString(R.string.commentary_sheet_title_count, count)
                        } else {
                            titleView?.setText(R.string.commentary_sheet_label)
                        }
                    }
                }
            }
        }

        // Focus and keyboard only when the user may reply. The keyboard request is posted so it
        // runs after the current layout pass.
        if (causeImmediateCommentPost && !isReadOnly) {
            inputView?.let { input ->
                input.requestFocus()
                input.post {
                    val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    override fun onDestroyView() {
        // The observer is disposed and the pending runnable removed before the views are cleared,
        // so no sync runs against the old view. The flag is reset so the next view's first write
        // posts again.
        stateWriteHandle?.dispose()
        stateWriteHandle = null
        mainHandler.removeCallbacks(syncState)
        stateSyncPending = false
        titleView = null
        statusView = null
        listView = null
        replyingToView = null
        inputView = null
        postButton = null
        super.onDestroyView()
    }

    private fun showThread(thread: CommentaryThread) {
        // The adapter is fed even when the status view is gone.
        adapter.submit(thread)
        val status = statusView ?: return
        when {
            // The shared empty thread stands for "not loaded yet"; a loaded thread is a new object.
            thread === CommentaryThreads.emptyThread -> {
                status.setText(R.string.commentary_sheet_loading)
                status.visibility = View.VISIBLE
            }
            // A loaded but empty thread shows the read-only text only when canReply is false. It
            // shows the empty text otherwise, including when the detail is null.
            thread.thread.isEmpty() -> {
                status.setText(
                    if (detail?.canReply == false) R.string.commentary_sheet_read_only else R.string.commentary_sheet_empty
                )
                status.visibility = View.VISIBLE
            }
            else -> status.visibility = View.GONE
        }
    }

    /**
     * Only Loaded states are handled. The state is reset after every Loaded, whether it succeeded
     * or not.
     */
    private fun showLoadState(state: LoadState) {
        val loaded = state as? LoadState.Loaded ?: return
        val result = loaded.flapResult
        if (!result.isSuccess) {
            // Falls back from displayMessage to errormessage to a generic text, skipping blank
            // values.
            val message = result.displayMessage?.takeIf { it.isNotBlank() }
                ?: result.errormessage?.takeIf { it.isNotBlank() }
                ?: getString(R.string.commentary_sheet_load_error)
            // With no rows yet, the error takes the status line. Once rows are shown, it is a
            // toast so the list stays visible.
            if (adapter.itemCount == 0) {
                statusView?.text = message
                statusView?.visibility = View.VISIBLE
            } else {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }
        viewModel.resetCommentsLoadState()
    }

    private fun updatePostButton() {
        // Whitespace alone counts as no text: "  " leaves the button disabled.
        val hasText = !inputView?.text?.toString().isNullOrBlank()
        postButton?.isEnabled = hasText && !viewModel.isSubmitting()
    }

    private fun postComment(forceUpload: Boolean) {
        val input = inputView ?: return
        val text = input.text.toString().trim()
        // Checking the submit flag means a second tap during a post sends nothing.
        if (text.isEmpty() || viewModel.isSubmitting()) return
        postButton?.isEnabled = false
        // forceUpload is true only when the toxic warning's "post anyway" is chosen. The trimmed
        // text is sent.
        viewModel.addComment(requireContext(), MentionState(text), forceUpload) {
            onCommentPosted()
        }
        // The view model sets its submit flag before its first suspension; when it did not (the
        // user is sent to log in first), the button is usable again at once.
        updatePostButton()
    }

    private fun onCommentPosted() {
        val detail = detail ?: return
        // Other screens hear of the new comment through this event, carrying the item, thread and
        // section ids.
        eventBus.post(CommentaryChangedEvent(detail.itemId, detail.socialActivityId, detail.sourceSectionRemoteId))
        // Clearing the box also runs afterTextChanged, which hands the view model an empty text.
        inputView?.setText("")
        setReplyTarget(null)
        updatePostButton()
    }

    /** Brings the views in line with the view model's flags: submitting, toxic warning. */
    private fun syncWithViewModel() {
        // A posted sync can arrive when the view is gone; with no view there is nothing to update.
        if (view == null) return
        updatePostButton()
        // Opens at most one dialog per warning. The view model's flag is set back to false when
        // the dialog is dismissed.
        if (viewModel.isToxicWarningShown() && !toxicDialogShowing) {
            showToxicWarning()
        }
    }

    private fun showToxicWarning() {
        toxicDialogShowing = true
        // Tells the dismiss listener whether a button was used. Dismissal by back or an outside
        // tap is reported as a non-forced exit.
        var decided = false
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.commentary_toxic_title)
            .setMessage(R.string.commentary_toxic_message)
            .setPositiveButton(R.string.commentary_toxic_edit) { _, _ ->
                decided = true
                viewModel.trackToxicWarningExit(false)
                inputView?.requestFocus()
            }
            .setNegativeButton(R.string.commentary_toxic_post_anyway) { _, _ ->
                decided = true
                viewModel.trackToxicWarningExit(true)
                // Posts the box's current text again with forceUpload. The dialog's dismissal then
                // clears the warning flags.
                postComment(forceUpload = true)
            }
            .setOnDismissListener {
                if (!decided) viewModel.trackToxicWarningExit(false)
                toxicDialogShowing = false
                viewModel.setToxicWarningShown(false)
            }
            .show()
    }

    /** Makes the next comment a reply to [commentary], or a top-level comment when null. */
    private fun setReplyTarget(commentary: Commentary?) {
        val replyingTo = replyingToView
        // Null clears the view model's reply target and hides the banner.
        if (commentary == null) {
            viewModel.setCommentState(null)
            replyingTo?.visibility = View.GONE
            return
        }
        val name = authorName(commentary)
        // The resolved author name goes with the comment so the view model holds the same name the
        // banner shows.
        viewModel.setCommentState(OverflowItem.CommentaryItem(commentary, name))
        replyingTo?.text = getString(R.string.commentary_sheet_replying_to, name)
        replyingTo?.visibility = View.VISIBLE
        inputView?.requestFocus()
    }

    /**
     * Display name, then username, then a generic text, with blank names skipped.
     */
    private fun authorName(commentary: Commentary): String =
        commentary.authorDisplayName?.takeIf { it.isNotBlank() }
            ?: commentary.authorUsername?.takeIf { it.isNotBlank() }
            ?: getString(R.string.commentary_sheet_unknown_author)

    /**
     * Labels are built in the order of options, so the tapped index picks the matching option. An
     * empty list shows no dialog.
     */
    private fun showCommentActions(commentary: Commentary) {
        val context = context ?: return
        val options = viewModel.buildCommentActions(context, false, commentary)
        if (options.isEmpty()) return
        val labels = options.map { getString(optionLabel(it.optionType)) }.toTypedArray()
        AlertDialog.Builder(context)
            .setItems(labels) { _, which ->
                val option = options[which]
                // The action runs first. confirmOption then opens a dialog only if the action left
                // the view model's matching pending flag set.
                option.onAction(commentary)
                confirmOption(option.optionType, commentary)
            }
            .show()
    }

    /** Asks before the actions that can't be undone; the view model holds the comment meanwhile. */
    private fun confirmOption(type: OverflowMenuOptionType, commentary: Commentary) {
        // A missing pending flag means nothing to confirm, and no dialog opens. Cancelling, or
        // dismissing without confirming, clears the flag. COPY and MUTE never ask.
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
            .setNegativeButton(R.string.commentary_common_dialog_label, null)
        when (type) {
            OverflowMenuOptionType.REMOVE -> {
                if (!viewModel.isDeleting()) return
                var confirmed = false
                builder.setMessage(R.string.commentary_confirm_delete)
                    .setPositiveButton(R.string.commentary_first_dialog_label) { _, _ ->
                        confirmed = true
                        viewModel.deleteSelectedComment()
                    }
                    .setOnDismissListener { if (!confirmed) viewModel.setDeleting(false) }
            }
            OverflowMenuOptionType.BLOCK -> {
                if (!viewModel.isBlocking()) return
                var confirmed = false
                builder.setMessage(getString(R.string.commentary_confirm_block, authorName(commentary)))
                    .setPositiveButton(R.string.commentary_second_dialog_label) { _, _ ->
                        confirmed = true
                        viewModel.blockComment()
                    }
                    .setOnDismissListener { if (!confirmed) viewModel.setBlocking(false) }
            }
            OverflowMenuOptionType.REPORT -> {
                if (!viewModel.isReporting()) return
                var confirmed = false
                builder.setMessage(R.string.commentary_confirm_report)
                    .setPositiveButton(R.string.commentary_third_dialog_label) { _, _ ->
                        confirmed = true
                        viewModel.reportSelectedComment()
                    }
                    .setOnDismissListener { if (!confirmed) viewModel.setReporting(false) }
            }
            OverflowMenuOptionType.COPY, OverflowMenuOptionType.MUTE -> return
        }
        builder.show()
    }

    /**
     * A when expression over the enum must cover every constant, so a new option type needs a
     * label here before this compiles.
     */
    private fun optionLabel(type: OverflowMenuOptionType): Int = when (type) {
        OverflowMenuOptionType.REMOVE -> R.string.commentary_option_remove
        OverflowMenuOptionType.COPY -> R.string.commentary_option_copy
        OverflowMenuOptionType.BLOCK -> R.string.commentary_option_block
        OverflowMenuOptionType.MUTE -> R.string.commentary_option_mute
        OverflowMenuOptionType.REPORT -> R.string.commentary_option_report
    }

    /** The rows of the thread: each comment's author and text, replies indented under their parent. */
    private inner class CommentsAdapter : RecyclerView.Adapter<CommentViewHolder>() {
        /**
         * Replaced as a whole on each submit.
         */
        private var comments: List<Commentary> = emptyList()
        /**
         * Ids of hidden comments the user chose to show. It is never cleared on submit, so they
         * stay shown after the thread reloads.
         */
        private val revealed = mutableSetOf<String>()
        var hasMorePages = false
            private set

        /**
         * Every row is rebound because the whole list may have changed, including new pages
         * appended.
         */
        fun submit(thread: CommentaryThread) {
            comments = thread.thread
            hasMorePages = thread.hasPageKey()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder =
            CommentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.commentary_comment_row, parent, false))

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            val commentary = comments[position]
            val density = holder.itemView.resources.displayMetrics.density
            // Replies are indented 24 dp. At a density of 2.75 that is 66 pixels, and the right
            // padding is always 0.
            val indent = if (commentary.isReply) (24 * density).toInt() else 0
            holder.itemView.setPadding(indent, holder.itemView.paddingTop, 0, holder.itemView.paddingBottom)
            holder.author.text = authorName(commentary)
            // A hidden comment shows placeholder text until its id is in the revealed set.
            val isHidden = commentary.hidden == true && commentary.id !in revealed
            holder.text.text = if (isHidden) getString(R.string.commentary_sheet_hidden_comment) else commentary.text.orEmpty()
            // A hidden row is revealed on tap. Any other row becomes the reply target only when
            // the user may reply, and otherwise the tap does nothing.
            holder.itemView.setOnClickListener {
                when {
                    isHidden -> {
                        revealed.add(commentary.id)
                        viewModel.trackShowHiddenComment()
                        // Uses the holder's current position rather than the one it was bound at,
                        // in case rows moved since.
                        notifyItemChanged(holder.bindingAdapterPosition)
                    }
                    detail?.canReply == true -> setReplyTarget(commentary)
                }
            }
            holder.itemView.setOnLongClickListener {
                showCommentActions(commentary)
                // Returning true consumes the long press so no click follows.
                true
            }
        }
    }

    private class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val author: TextView = view.findViewById(R.id.commentary_row_author)
        val text: TextView = view.findViewById(R.id.commentary_row_text)
    }
}
