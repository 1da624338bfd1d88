package flipboard.activities

/**
 * Login asked for by following the section titled [sectionTitle] (action 1, follow): the login
 * screen words its header after the section.
 */
class SectionLoginSource(sectionTitle: String?) : BriefingLoginAction(ACTION_FOLLOW, sectionTitle) {
    companion object {
        const val ACTION_FOLLOW = 1
    }
}
