/*
 * Lists the known services, whose constant names are the server's ids.
 */
package services

/** The services items and accounts come from, by the ids the server uses. */
enum class Service {
    flipboard,
    twitter,
    facebook,
    youtube,
    instagram,
    pinterest,
    tumblr,
    linkedin;

    /**
     * fromId compares names exactly, case included; a null or unknown id gives null.
     */
    companion object {
        /** The service with the id [id], or null when it is none of these. */
        @JvmStatic
        fun fromId(id: String?): Service? = values().firstOrNull { it.name == id }
    }
}
