package flipboard.activities

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import flipboard.io.RequestLogRepository
import flipboard.model.RequestLogEntry
import res.R.string as Strings

/**
 * Developer tool: the HTTP requests the app made lately, newest first, each with its time,
 * method, answer code (or failure), duration and address.
 */
class RequestLogsFragment : androidx.fragment.app.Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val entries = RequestLogRepository.entries().sortedByDescending { it.timeMillis }
        if (entries.isEmpty()) {
            return TextView(context).apply {
                setText(Strings.settings_request_logs_empty)
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }
        }
        return ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, entries.map { describe(it) })
        }
    }

    private fun describe(entry: RequestLogEntry): String {
        val time = DateFormat.format("HH:mm:ss", entry.timeMillis)
        val outcome = if (entry.code == 0) (entry.error ?: "no answer") else entry.code.toString()
        return "$time  ${entry.method} $outcome  ${entry.durationMillis} ms\n${entry.url}"
    }
}
