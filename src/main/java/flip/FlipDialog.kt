/*
 * Hosts FlipComposerView in an AlertDialog inside a DialogFragment. createWithArguments puts the
 * item into the arguments Bundle and the listener into a field. onCreateDialog reads both, and the
 * composer's callbacks pass flips and magazine creation on to the listener; onDismiss reports the
 * close and drops the listener.
 */
package flip

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flip.dialog.FlipComposeListener

/**
 * The dialog that flips a link ("flip_url") into one of the user's magazines, with a caption.
 * What happens goes to the [FlipComposeListener] given to [createWithArguments]; a dialog
 * recreated without one (after the process was restarted) closes.
 */
class FlipDialog : DialogFragment() {

    /**
     * Kept only in memory and cleared on dismissal, so the fragment stops holding the caller once
     * it closes.
     */
    private var listener: FlipComposeListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when no arguments were set; createWithArguments always sets them.
        val args = requireArguments()
        val url = args.getString(ARG_URL)
        // The local copy is non-null after the check below and stays non-null inside the
        // composer's lambdas, even after onDismiss clears the field.
        val listener = listener
        if (url == null || listener == null) {
            dismissAllowingStateLoss()
            // onCreateDialog must still return a Dialog, so an empty one comes back while the
            // fragment dismisses itself.
            return AlertDialog.Builder(requireContext()).create()
        }
        // The headline is the title, else the plain text. After a flip, the listener gets a
        // one-element magazine list, whether a caption was written, and its trimmed length; for
        // example, "Good read" gives true and 9.
        val composer = FlipComposerView(
            requireContext(),
            url,
            args.getString(ARG_TITLE) ?: args.getString(ARG_PLAIN_TEXT),
            args.getCharSequence(ARG_ATTRIBUTION),
            args.getString(ARG_SERVICE),
            args.getString(ARG_SECTION_ID),
            onFlipped = { magazine, caption ->
                listener.onMagazinesPosted(mutableListOf(FlipPoster.toDataMagazine(magazine)), caption.isNotEmpty(), caption.length)
                dismissAllowingStateLoss()
            },
            onCreateMagazine = { onCreated -> listener.onGalleNex(onCreated) }
        )
        // There is no positive button: a flip happens by tapping a magazine, and Cancel only
        // closes.
        return AlertDialog.Builder(requireContext())
            .setView(composer)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
        // Cleared right after reporting, so a repeated dismissal reports onDismissed only once.
        listener = null
    }

    companion object {
        /**
         * These are the argument keys; the Bundle is saved with the fragment and comes back after
         * recreation, unlike listener.
         */
        private const val ARG_URL = "flip_url"
        private const val ARG_IMAGE_URL = "flip_image_url"
        private const val ARG_TITLE = "flip_title"
        private const val ARG_AUTHOR_IMAGE_URL = "flip_author_image_url"
        private const val ARG_AUTHOR_NAME = "flip_author_name"
        private const val ARG_ATTRIBUTION = "flip_attribution"
        private const val ARG_SECTION_ID = "flip_section_id"
        private const val ARG_TYPE = "flip_type"
        private const val ARG_PLAIN_TEXT = "flip_plain_text"
        private const val ARG_SOCIAL_ACTIVITY_ID = "flip_social_activity_id"
        private const val ARG_SERVICE = "flip_service"
        private const val ARG_DATE_CREATED = "flip_date_created"

        /** A dialog that flips [url]; the other values describe the item for the user. */
        fun createWithArguments(
            url: String?,
            listener: FlipComposeListener,
            imageUrl: String? = null,
            title: String? = null,
            authorImageUrl: String? = null,
            authorDisplayName: String? = null,
            attribution: CharSequence? = null,
            sectionId: String? = null,
            type: String? = null,
            plainText: String? = null,
            socialActivityId: String? = null,
            service: String? = null,
            dateCreated: Long = 0L
        ): FlipDialog = FlipDialog().apply {
            // The listener is set on the new instance, not in the Bundle.
            this.listener = listener
            // Null values are stored as null entries, which the getters read back as null.
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_IMAGE_URL, imageUrl)
                putString(ARG_TITLE, title)
                putString(ARG_AUTHOR_IMAGE_URL, authorImageUrl)
                putString(ARG_AUTHOR_NAME, authorDisplayName)
                putCharSequence(ARG_ATTRIBUTION, attribution)
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_TYPE, type)
                putString(ARG_PLAIN_TEXT, plainText)
                putString(ARG_SOCIAL_ACTIVITY_ID, socialActivityId)
                putString(ARG_SERVICE, service)
                putLong(ARG_DATE_CREATED, dateCreated)
            }
        }
    }
}
