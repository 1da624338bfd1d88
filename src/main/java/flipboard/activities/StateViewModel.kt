/*
 * Holds page states and the ready, finished and visible flags for an activity.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class StateViewModel : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.PageState>? = null
    var ready: Boolean = false
    var finished: Boolean = false
    var visible: Boolean = false
}
