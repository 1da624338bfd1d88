package flipboard.toolbox

/** Whether the list exists and holds at least one element. */
fun <T> List<T>?.hasItems(): Boolean = !isNullOrEmpty()
