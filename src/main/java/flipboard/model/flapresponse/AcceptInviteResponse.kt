/*
 * Extends the shared answer fields with the failed requirements, the profile validation errors and
 * a reason text, and adds checks for two named requirements.
 */
package flipboard.model.flapresponse

/**
 * The answer to accepting an invitation to contribute to a magazine.
 */
class AcceptInviteResponse : FlipboardBaseResponse() {
    /** The requirements the user did not meet ("emailVerified", "profileComplete"), on error 1118. */
    var requirementsFailed: List<String>? = null

    /** What is missing from the user's profile, by field, when the profile is incomplete. */
    var validationErrors: Map<String, String> = emptyMap()

    /** Why the email must be verified first, as the server words it. */
    var emailVerifiedRequirementDisplayReason: String? = null

    /**
     * False when the list is null or lacks the name; comparing with true turns a null result into
     * false.
     */
    fun hasEmailVerifiedRequirementFailed(): Boolean = requirementsFailed?.contains("emailVerified") == true

    fun hasProfileCompletenessRequirementFailed(): Boolean = requirementsFailed?.contains("profileComplete") == true
}
