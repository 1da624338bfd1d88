/*
 * Turns each language's keyword list into one compiled pattern, builds it on first request and
 * keeps it in a concurrent cache that is itself created lazily. The domain list is returned with
 * null read as empty. Because the cache is transient, it is not carried through serialization, and
 * patterns are rebuilt on demand.
 */
package flipboard.model

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * What an ad must not be shown next to: keywords by language of the content, and source domains
 * (a listed domain also covers its subdomains).
 */
class BrandSafetyKeys(
    private val keywordsByLanguage: Map<String, List<String>>? = null,
    private val domainList: List<String>? = null,
) {
    @Transient
    private var regexCache: MutableMap<String, Pattern>? = null

    /**
     * One case-insensitive pattern that finds any keyword of [language] as a whole word; null
     * when there are no keywords for the language.
     */
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = regexCache ?: ConcurrentHashMap<String, Pattern>().also { regexCache = it }
        cache[language]?.let { return it }
        val keywords = keywordsByLanguage?.get(language)?.filter { it.isNotBlank() }
        if (keywords.isNullOrEmpty()) {
            return null
        }
        // Each keyword is trimmed and quoted. For ["ad", "c+"] the pattern is
        // \b(?:\Qad\E|\Qc+\E)\b, so "+" matches literally.
        val pattern = Pattern.compile(
            keywords.joinToString("|", prefix = "\\b(?:", postfix = ")\\b") { Pattern.quote(it.trim()) },
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
        )
        cache[language] = pattern
        return pattern
    }

    /** The blocked source domains. */
    fun getDomains(): List<String> = domainList ?: emptyList()
}
