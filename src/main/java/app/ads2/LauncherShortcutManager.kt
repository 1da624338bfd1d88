/*
 * Manages launcher entry points when the package checked by isFlipboardInstalled is absent. When
 * isBranchEnabled and the user preference both allow it, updateIconVisibility installs a
 * home-screen shortcut once and then enables or resets a launcher activity alias. TV devices get
 * neither the shortcut nor an enabled alias. Two boolean preferences in the global shared prefs
 * persist across launches: whether the shortcut was sent, and whether the user wants the icon.
 */
package app.ads2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import flipboard.activities.LaunchActivity
import flipboard.service.ConfigSettingStore as ConfigSettingProvider
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import res.R.drawable as IconRes
import res.R.string as StringRes
import utils.PrefDelegates

object LauncherShortcutManager {

    private val installedShortcutPref = PrefDelegates.booleanPref(GlobalPrefs.getGlobalSharedPrefs())
    /**
     * Defaults to true, so the icon logic runs until the preference is turned off.
     */
    private val userWantsIconPref = PrefDelegates.booleanPref(GlobalPrefs.getGlobalSharedPrefs(), null, true)

    private var hasInstalledShortcut: Boolean by installedShortcutPref
    private var userWantsFlipboardIcon: Boolean by userWantsIconPref

    /**
     * Installs a home-screen shortcut to [LaunchActivity], once, if the Flipboard app is not installed.
     */
    private fun installShortcutIfNeeded(context: Context) {
        // Besides the two conditions above, the remote config flag
        // installFlipboardShortcutFromBriefing must be on.
        if (!isFlipboardInstalled(context)
            && !hasInstalledShortcut
            && ConfigSettingProvider.getSetting().installFlipboardShortcutFromBriefing
        ) {
            val shortcutIntent = Intent(context, LaunchActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("from_custom_shortcut", true)
            }
            // Uses the launcher's INSTALL_SHORTCUT broadcast. The flag is set right after sending,
            // so the shortcut is never requested again, whether or not the launcher accepted it.
            val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
                putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(StringRes.shortcutName))
                putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, IconRes.launcherIcon)
                )
            }
            context.sendBroadcast(addIntent)
            hasInstalledShortcut = true
        }
    }

    /**
     * Enables the briefing launcher alias when the Flipboard app is not installed,
     * otherwise resets it to its default state.
     */
    @JvmStatic
    fun updateIconVisibility() {
        try {
            if (FlipboardManager.instance.isBranchEnabled) {
                if (userWantsFlipboardIcon) {
                    val context = FlipboardManager.instance.appContext

                    if (!FlipboardManager.instance.isTv) {
                        installShortcutIfNeeded(context)
                    }

                    // The alias is enabled only when the package is missing, the device is not a
                    // TV and the config flag is on. Otherwise it returns to its manifest default.
                    // DONT_KILL_APP keeps the running process alive during the change.
                    val enableAlias = !isFlipboardInstalled(context)
                            && !FlipboardManager.instance.isTv
                            && ConfigSettingProvider.getSetting().enableFlipboardIconInAppDrawerFromBriefing
                    val componentName = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")

                    context.packageManager.setComponentEnabledSetting(
                        componentName,
                        if (enableAlias) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including package manager failures, is logged as non-fatal and not
            // rethrown.
            logNonFatal(e)
        }
    }

    fun isFlipboardInstalled(context: Context): Boolean {
        try {
            val packageManager = context.packageManager
            // Scans all installed applications for an enabled entry with that package name. A
            // disabled install counts as absent.
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA).forEach {
                if (it.enabled && it.packageName == "flipboard.app") {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            // The failure is logged at debug level only, and execution falls through to the final
            // return.
            val log = AppLog.main
            if (log.isEnabled) {
                Log.d(
                    if (log === AppLog.root) AppLog.tag else AppLog.tag + ": " + log.name,
                    "Could not check flipboardAppIsInstalled()",
                    e
                )
            }
        }
        // Treated as installed when the check fails
        return true
    }
}
