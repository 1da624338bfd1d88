/*
 * Education page built entirely in code from intent extras. launch copies one UserCommsPage's
 * fields and the comm id into the intent, and onCreate lays them out in a scrolling column centred
 * horizontally, hiding each part whose text or image is empty. The answered flag makes sure each
 * comm is reported once. Accepting sets the flag before calling UserCommsManager.onCommAccepted,
 * and finish reports a dismissal only if nothing has been reported yet, which covers the close
 * button and any other call to finish.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ads2.ImageManager
import app.ads2.UserCommsManager
import flipboard.model.UserCommsPage

/**
 * A full-screen education page of a user comm: its title, subtitle, picture and description, an
 * accept button and a close button. Accepting reports the comm as accepted (which runs the
 * action its sender registered) and closes the page; closing or going back reports it dismissed.
 */
class EduFullScreenActivity : FlipboardActivity() {

    private lateinit var userCommsId: String
    /**
     * Set by the first report, whether accept or dismiss, so that finish does not report a second
     * time.
     */
    private var answered = false

    override fun getNavFrom(): String = "edu_full_screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a comm id the page closes at once; userCommsId stays uninitialized, so finish
        // reports nothing.
        userCommsId = intent.getStringExtra(EXTRA_USER_COMMS_ID) ?: run {
            finish()
            return
        }
        val density = resources.displayMetrics.density
        // 24dp in pixels, e.g. 72 px at density 3.0; it is the column's padding, and half of it is
        // each view's top margin.
        val padding = (24 * density).toInt()

        val title = TextView(this).apply {
            textSize = 24f
            gravity = Gravity.CENTER
            text = intent.getStringExtra(EXTRA_TITLE)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val subtitle = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            text = intent.getStringExtra(EXTRA_SUBTITLE)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val image = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        if (imageUrl.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            ImageManager.newBuilder(this).load(imageUrl).fitCenter().into(image)
        }
        val description = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            text = intent.getStringExtra(EXTRA_DESCRIPTION)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val acceptTitle = intent.getStringExtra(EXTRA_ACCEPT_TITLE)
        val accept = Button(this).apply {
            text = acceptTitle
            // launch always supplies tdbTitle as a fallback, so a page opened through launch hides
            // the button only when both titles are empty.
            visibility = if (acceptTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                // Marked answered before finish so that finish does not also report a dismissal.
                answered = true
                // Passes the page id extra, which is null when launch had no page.
                UserCommsManager.onCommAccepted(userCommsId, this@EduFullScreenActivity, intent.getStringExtra(EXTRA_PAGE_ID))
                finish()
            }
        }
        val close = Button(this).apply {
            setText(android.R.string.cancel)
            // Close only finishes, and finish reports the dismissal.
            setOnClickListener { finish() }
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            // Builds new layout params for each view, since each child needs its own instance.
            val wrap = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = padding / 2 } }
            addView(title, wrap())
            addView(subtitle, wrap())
            addView(image, wrap())
            addView(description, wrap())
            addView(accept, wrap())
            addView(close, wrap())
        }
        setContentView(ScrollView(this).apply {
            // Stretches the column to at least the screen height when the content is short.
            isFillViewport = true
            addView(column)
        })
    }

    override fun finish() {
        // The check on the lateinit avoids reading it when onCreate returned before setting it.
        if (!answered && ::userCommsId.isInitialized) {
            answered = true
            UserCommsManager.onCommDismissed(userCommsId)
        }
        super.finish()
    }

    companion object {
        private const val EXTRA_USER_COMMS_ID = "extra_user_comms_id"
        private const val EXTRA_PAGE_ID = "extra_page_id"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SUBTITLE = "extra_subtitle"
        private const val EXTRA_DESCRIPTION = "extra_description"
        private const val EXTRA_IMAGE_URL = "extra_image_url"
        private const val EXTRA_ACCEPT_TITLE = "extra_accept_title"
        private const val EXTRA_ITEM_POSITION = "extra_item_position"

        /**
         * Opens the education page [commModel] of the user comm [userCommsId] over [activity].
         * [commItemPosition] is the comm's place in the catalog; [tdbTitle] labels the accept
         * button when the page has no button title of its own.
         */
        fun launch(activity: Activity, userCommsId: String, commModel: UserCommsPage?, commItemPosition: Int, tdbTitle: String) {
            val intent = Intent(activity, EduFullScreenActivity::class.java).apply {
                putExtra(EXTRA_USER_COMMS_ID, userCommsId)
                putExtra(EXTRA_ITEM_POSITION, commItemPosition)
                putExtra(EXTRA_PAGE_ID, commModel?.id)
                putExtra(EXTRA_TITLE, commModel?.title)
                putExtra(EXTRA_SUBTITLE, commModel?.subtitle)
                putExtra(EXTRA_DESCRIPTION, commModel?.description)
                putExtra(EXTRA_IMAGE_URL, commModel?.imageUrl)
                // An empty or missing button title falls back to tdbTitle: a buttonTitle of ""
                // becomes null through takeIf, so tdbTitle is used.
                putExtra(EXTRA_ACCEPT_TITLE, commModel?.buttonTitle?.takeIf { it.isNotEmpty() } ?: tdbTitle)
            }
            activity.startActivity(intent)
        }
    }
}
