package flipboard.activities

/**
 * Login the user agreed to in a "login required" dialog, to follow the section titled
 * [sectionTitle] (action 1, follow).
 */
class DialogLoginSource(sectionTitle: String?) : BriefingLoginAction(SectionLoginSource.ACTION_FOLLOW, sectionTitle)
