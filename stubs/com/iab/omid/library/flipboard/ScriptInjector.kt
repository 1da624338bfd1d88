// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard

/** Inserts the measurement script into ad HTML: after <head>, else after <html>, else in front. */
object ScriptInjector {
    @JvmStatic
    fun injectScriptContentIntoHtml(scriptContent: String, html: String): String {
        val tag = "<script type=\"text/javascript\">$scriptContent</script>"
        for (marker in listOf("<head", "<html")) {
            val start = html.indexOf(marker, ignoreCase = true)
            if (start >= 0) {
                val end = html.indexOf('>', start)
                if (end >= 0) return html.substring(0, end + 1) + tag + html.substring(end + 1)
            }
        }
        return tag + html
    }
}
