package app.user.id

/**
 * The ids that identify this install and its user to the server: [udid] for the device, [tuuid]
 * for the install's current user session, [uid] for the signed-in account ("0" when none).
 */
interface UserIdentity {
    val udid: String
    val tuuid: String
    val uid: String
}
