/*
 * Renders a map entry as key=value text, so ("pos", 3) gives pos=3.
 */
package app.ads2

object MapEntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
	override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
		return "${entry.key}=${entry.value}"
	}

}
