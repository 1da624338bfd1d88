package app.login

/**
 * Where the current install or launch came from (the deep link that opened the app), kept for the
 * privacy-policy prompt and the first-launch flow. Held in memory for this process.
 */
object PrivacyPolicyState {
    private var from: String? = null

    /**
     * When the privacy-policy prompt was last shown (ms since the epoch), kept across launches; 0
     * means never, so the prompt is due again on the next cold launch.
     */
    @JvmStatic
    fun getPromptShownTime(): Long =
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().getLong("privacy_policy_prompt_shown_time", 0L)

    /** Records [time] as when the privacy-policy prompt was shown (0 clears it). */
    @JvmStatic
    fun setPromptShownTime(time: Long) {
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putLong("privacy_policy_prompt_shown_time", time).apply()
    }


    /**
     * The first-launch config from the server file "firstLaunch.json"; null until a copy has been
     * downloaded or when the stored copy can't be read.
     */
    @JvmStatic
    fun config(): flipboard.model.ConfigFirstLaunch? {
        val bytes = flipboard.service.FlipboardManager.instance.getRemoteFile("firstLaunch.json").readBytes() ?: return null
        return try {
            com.google.gson.Gson().fromJson(String(bytes, Charsets.UTF_8), flipboard.model.ConfigFirstLaunch::class.java)
        } catch (e: com.google.gson.JsonParseException) {
            null
        }
    }

    private var section: String? = null

    /** The whole link the app was opened with; cleared once reported. */
    @get:JvmName("linkUrl")
    @set:JvmName("putLinkUrl")
    var url: String? = null

    /** The page that referred the user to the link; cleared once reported. */
    @get:JvmName("linkReferUrl")
    @set:JvmName("putLinkReferUrl")
    var referUrl: String? = null

    /** How the app was reached (the link's "from" parameter); cleared once reported. */
    var method: String?
        get() = from
        set(value) {
            from = value
        }

    /** The id of the section the link points at; cleared once reported. */
    var sectionId: String?
        get() = section
        set(value) {
            section = value
        }

    /** The "from" parameter of the link, e.g. "home" or "promotion". */
    @JvmStatic
    fun getFrom(): String? = from

    @JvmStatic
    fun setFrom(from: String?) {
        this.from = from
    }

    /** The id of the section the link points at. */
    @JvmStatic
    fun getSection(): String? = section

    @JvmStatic
    fun setSection(section: String?) {
        this.section = section
    }

    /** The whole link. */
    @JvmStatic
    fun getUrl(): String? = url

    @JvmStatic
    fun setUrl(url: String?) {
        this.url = url
    }

    /** The page that referred the user to the link. */
    @JvmStatic
    fun getReferUrl(): String? = referUrl

    @JvmStatic
    fun setReferUrl(referUrl: String?) {
        this.referUrl = referUrl
    }

    /**
     * The app link a Play Store install referral redirects to (a lengthened flip.it link): given
     * once, then completed, or failed. Later subscribers still get the link.
     */
    @JvmStatic
    val redirectSubject: RedirectSubject<flipboard.model.LengthenURLResponse> = RedirectSubject()

    /** A one-shot value that late subscribers still receive. */
    class RedirectSubject<T : Any> {
        private val subject = io.reactivex.subjects.ReplaySubject.createWithSize<T>(1)

        fun emit(value: T) {
            subject.onNext(value)
        }

        fun onComplete() {
            subject.onComplete()
        }

        fun onError(error: Throwable) {
            subject.onError(error)
        }

        fun observe(): io.reactivex.Observable<T> = subject
    }
}
