/*
 * Process-wide holder for how the app was opened and for the privacy-policy and first-launch
 * steps. The link values (from, section, url, referUrl) live only in memory. Each is reached both
 * as a property and through @JvmStatic getters and setters over the same backing value. The prompt
 * time, the acceptance flag, the policy link and text, and the onboarding topics go to the global
 * shared preferences and so outlast the process. shouldShowPrivacyDialog compares the server's
 * last policy update with the stored prompt time. showPrivacyPolicy stores acceptance and
 * announces it on policyEvents.
 */
package app.login

/**
 * Where the current install or launch came from (the deep link that opened the app), kept for the
 * privacy-policy prompt and the first-launch flow. Held in memory for this process.
 */
object PrivacyPolicyState {
    /**
     * Backs both `method` and getFrom/setFrom, so a write through one is read through the other.
     */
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
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so getPromptShownTime sees the new value right away.
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putLong("privacy_policy_prompt_shown_time", time).apply()
    }


    /**
     * The first-launch config from the server file "firstLaunch.json"; null until a copy has been
     * downloaded or when the stored copy can't be read.
     */
    @JvmStatic
    fun config(): flipboard.model.ConfigFirstLaunch? {
        // A null from readBytes (no stored copy) returns null before any parsing.
        val bytes = flipboard.service.FlipboardManager.instance.getRemoteFile("firstLaunch.json").readBytes() ?: return null
        return try {
            // Decoded as UTF-8. Malformed JSON throws JsonParseException and yields null; any
            // other exception still reaches the caller.
            com.google.gson.Gson().fromJson(String(bytes, Charsets.UTF_8), flipboard.model.ConfigFirstLaunch::class.java)
        } catch (e: com.google.gson.JsonParseException) {
            null
        }
    }

    /**
     * Backs both `sectionId` and getSection/setSection.
     */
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
        // Size 1 keeps only the last emitted value, so a subscriber arriving after emit still gets
        // it, followed by the completion or error if one came.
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

    /** Keeps the privacy policy link that the deep link the app was opened with carries. */
    @JvmStatic
    fun setPolicyUrl(url: String?) {
        // A null url removes the stored link, as putString with null does in SharedPreferences.
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putString("privacy_policy_url", url).apply()
    }

    /** Keeps the privacy policy text that the deep link the app was opened with carries. */
    @JvmStatic
    fun setPolicyText(text: String?) {
        // As with the link, a null text removes the stored one.
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putString("privacy_policy_text", text).apply()
    }

    /**
     * Tells the user once that the privacy policy changed: when the server names a change newer
     * than the last notice, shows the notice on [activity] (with a link to the policy), records
     * it and returns true; otherwise returns false.
     */
    @JvmStatic
    fun shouldShowPrivacyDialog(activity: android.app.Activity): Boolean {
        val setting = flipboard.service.ConfigSettingProvider.setting
        // Converts server seconds into milliseconds, the unit of the stored prompt time: 1200 s
        // becomes 1200000 ms.
        val updatedMillis = setting.privacyPolicyLastUpdated * 1000
        // An update time of 0 or less shows nothing, and so does a prompt recorded at or after the
        // update. Since an unshown prompt reads as 0, any positive update time shows the notice
        // once.
        if (updatedMillis <= 0 || getPromptShownTime() >= updatedMillis) {
            return false
        }
        // Recorded before showing, so the current time, which is later than the update, makes the
        // check above return false on later calls, even if the dialog is closed at once.
        setPromptShownTime(System.currentTimeMillis())
        val builder = flipboard.gui.ActionDialogBuilder.Factory.createFromTitleRes(
            activity, resources.R.string.privacy_policy_updated_title, resources.R.string.privacy_policy_updated_message
        )
        val policyUrl = setting.privacyPolicyURLString
        // With a policy link the notice offers reading it plus OK; without one, OK is the only
        // action.
        if (policyUrl != null) {
            builder.setPrimaryAction(resources.R.string.privacy_policy_updated_read) {
                app.ads2.Navigator.openWebView(activity, activity.getString(resources.R.string.privacy_policy_title), policyUrl, "privacy_policy_prompt")
            }
            builder.setSecondaryAction(resources.R.string.ok_button)
        } else {
            builder.setPrimaryAction(resources.R.string.ok_button)
        }
        builder.show()
        return true
    }

    /**
     * Private, so only showPrivacyPolicy posts to it; others listen through events().
     */
    private val policyEvents = app.events.MessageBus<String>()

    /**
     * Tells when the privacy policy has been accepted ("accepted"), so what shows the user's
     * content outside the app (the widgets) starts again from the user's own sections.
     */
    @JvmStatic
    fun events(): app.events.MessageBus<String> = policyEvents

    /**
     * Keys in the global preferences; isPrivacyPolicyRequired and getSelectedTopicIds read back
     * what is written under them.
     */
    private const val PREF_POLICY_ACCEPTED = "privacy_policy_accepted"
    private const val PREF_SELECTED_TOPICS = "onboarding_selected_topics"

    /**
     * Whether the user has yet to accept the privacy policy: the server names a policy and it
     * has not been accepted on this install.
     */
    @JvmStatic
    val isPrivacyPolicyRequired: Boolean
        get() = flipboard.service.ConfigSettingProvider.setting.privacyPolicyURLString != null &&
            !flipboard.service.GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_POLICY_ACCEPTED, false)

    /**
     * Asks the user to accept the privacy policy, with a button that opens it; accepting is
     * remembered, so the question is asked once. [navFrom] names the screen that asked.
     */
    @JvmStatic
    fun showPrivacyPolicy(activity: android.app.Activity, navFrom: String) {
        val policyUrl = flipboard.service.ConfigSettingProvider.setting.privacyPolicyURLString
        val builder = flipboard.gui.ActionDialogBuilder.Factory.createFromTitleRes(
            activity, resources.R.string.privacy_policy_title, resources.R.string.privacy_policy_accept_message,
            swipeDismissable = false, cancelable = false
        )
        // Only this action sets the flag. With swipe and cancel both off, the dialog can be left
        // only through its actions.
        builder.setPrimaryAction(resources.R.string.privacy_policy_accept) {
            flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_POLICY_ACCEPTED, true).apply()
            // Posted after the flag is written, so a listener that reads isPrivacyPolicyRequired
            // already sees false.
            policyEvents.post("accepted")
        }
        if (policyUrl != null) {
            builder.setSecondaryAction(resources.R.string.privacy_policy_updated_read) {
                app.ads2.Navigator.openWebView(activity, activity.getString(resources.R.string.privacy_policy_title), policyUrl, navFrom)
                // The question comes back until the policy is accepted.
                showPrivacyPolicy(activity, navFrom)
            }
        }
        builder.show()
    }

    /**
     * Follows the topics the user picked during onboarding and keeps their ids, so the choice
     * survives a sign-in that replaces the user.
     */
    @JvmStatic
    fun saveSelectedTopics(topics: List<flipboard.model.TopicInfo>) {
        // The later first-launch screens (recommended follow) go on from these picks.
        firstlaunch.FirstLaunchTopics.selectedTopics = topics
        // Sections go to the user signed in now; a sign-in that replaces this user loses them,
        // which is why the ids are also stored below.
        val user = flipboard.service.FlipboardManager.instance.user
        topics.forEach { topic ->
            user.addSection(flipboard.service.Section(topic), true, true, "firstlaunch", null, null)
        }
        // Only the remote ids are kept, as a set, so duplicate picks collapse and their order is
        // lost.
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit()
            .putStringSet(PREF_SELECTED_TOPICS, topics.map { it.remoteid }.toSet())
            .apply()
    }

    /** The ids of the topics picked during onboarding (see [saveSelectedTopics]). */
    @JvmStatic
    fun getSelectedTopicIds(): Set<String> =
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().getStringSet(PREF_SELECTED_TOPICS, emptySet()).orEmpty()

    /**
     * Ends the first-launch flow: records it as done and opens the app's main screen in a new
     * task, closing the onboarding screens.
     */
    @JvmStatic
    fun showMainScreen(activity: android.app.Activity) {
        recordOnboardingDone(existingUser = false, navFrom = "firstlaunch")
        // Without a launch intent for the app's own package, nothing opens and this activity
        // stays, though onboarding is already recorded as done.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        // NEW_TASK with CLEAR_TASK drops the whole current task, onboarding screens included,
        // before the main screen starts.
        intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("from_first_launch", true)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Records that onboarding is finished, so the app starts at home from now on, and counts how
     * it ended: [existingUser] when the user signed in to an account they had.
     */
    @JvmStatic
    fun recordOnboardingDone(existingUser: Boolean, navFrom: String?) {
        // Marks first launch as done before the usage event is sent.
        flipboard.service.FlipboardManager.instance.onFirstLaunchDone()
        // An exit event in the firstlaunch category carries the method (existing_user or unknown),
        // the given nav_from (which may be null) and success 1.
        flipboard.toolbox.usage.UsageEvent.create(
            flipboard.toolbox.usage.UsageEvent.EventAction.exit,
            flipboard.toolbox.usage.UsageEvent.EventCategory.firstlaunch
        )
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method,
                if (existingUser) flipboard.toolbox.usage.UsageEvent.MethodEventData.existing_user
                else flipboard.toolbox.usage.UsageEvent.MethodEventData.unknown)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.success, 1)
            .submit()
    }

    /** Shows the privacy-policy notice when it is due (see [shouldShowPrivacyDialog]). */
    @JvmStatic
    fun showPrompt(activity: android.app.Activity) {
        // The Boolean result is not used here; the notice shows itself when due.
        shouldShowPrivacyDialog(activity)
    }
}
