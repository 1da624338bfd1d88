package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import qh.R

/**
 * The content of the customize sheet of a board or topic: its title, a search box for more
 * topics and the topic picker.
 */
class BoardCustomizeContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val titleView: TextView by lazy { findViewById(R.id.board_customize_title) }
    val searchInput: EditText by lazy { findViewById(R.id.board_customize_search) }
    val topicPicker: TopicPickerCloud by lazy { findViewById(R.id.board_customize_topic_picker) }

    companion object {
        /** Inflates the sheet content for [context]. */
        @JvmStatic
        fun inflate(context: Context): BoardCustomizeContentView =
            LayoutInflater.from(context).inflate(R.layout.board_customize_content, null) as BoardCustomizeContentView
    }
}
