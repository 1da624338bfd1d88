/*
 * Holds the process-wide Open Measurement state and builds the ad sessions that the trackers use.
 * activate must run first: it sets the partner, the active flag, the error logger and the
 * verification switch. The trackers' factories check isActive, and both session builders read the
 * lateinit partner, so calling them before activate fails. Native sessions embed the measurement
 * script read from a raw resource, and injectOmidScript inserts the same script into ad HTML.
 * getDeviceVolume turns the music stream volume into a 0–1 value for media events.
 */
package app.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList

object OmidManager {
    private lateinit var partner: Partner
    private var omidActive = false
    private var verificationEnabled = false

    /**
     * Does nothing until activate replaces it. The trackers send every exception they catch here.
     */
    var logger: (Throwable, String?) -> Unit = { _, _ -> }
        private set

    private fun readOmidScript(context: Context): String {
        var script = ""
        // Only IOException is caught. It is logged locally and the initial value is returned.
        try {
            context.getResources().openRawResource(R.raw.omsdk_v1).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                // Reads in a single call into a buffer sized by available(), then decodes only the
                // bytes actually read.
                val read = inputStream.read(buffer)
                script = String(buffer, 0, read, StandardCharsets.UTF_8)
            }
        } catch (exception: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return script
    }

    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return volumeRatio(curVolume, maxVolume)
    }

    @JvmStatic
    fun activate(
        application: Application,
        appVersion: String,
        enableVerification: Boolean,
        logToServer: (Throwable, String?) -> Unit
    ) {
        // Set before the active check, so the partner exists even when activation fails.
        partner = Partner.createPartner("Flipboard", appVersion)
        Omid.activate(application)
        val active = Omid.isActive()
        omidActive = active
        logger = logToServer

        // An incompatible SDK is reported at once through the logger that was just installed.
        if (!active) logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        verificationEnabled = enableVerification
    }

    fun createWebViewSession(webView: WebView): AdSession {
        // HTML display creative, counted on a viewable impression, with the native app as
        // impression owner and no media owner.
        val config: AdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            null,
            false
        )
        val adSession = AdSession.createAdSession(
            config, AdSessionContext.createHtmlAdSessionContext(
                partner, webView, null, ""
            )
        )
        adSession.registerAdView(webView)
        return adSession
    }

    @Throws(MalformedURLException::class)
    fun createNativeSession(
        nativeAdView: View?,
        context: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean
    ): AdSession {
        val creativeType: CreativeType
        val mediaOwner: Owner?
        if (isVideo) {
            creativeType = CreativeType.VIDEO
            mediaOwner = Owner.NATIVE
        } else {
            creativeType = CreativeType.NATIVE_DISPLAY
            mediaOwner = null
        }
        val config: AdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            mediaOwner,
            false
        )
        val omidJsScriptContent = readOmidScript(context)
        val verificationScriptResourceList: MutableList<VerificationScriptResource> = ArrayList<VerificationScriptResource>()
        // Copied so that the default verification script can be appended without altering the
        // caller's list.
        val verificationScripts2 = scripts.toMutableList()
        // A fixed verification script is added only when the ad brings no scripts and verification
        // was enabled in activate.
        if (verificationScripts2.isEmpty() && verificationEnabled) {
            val verificationUrl: String =
                "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1-FLIPBOARD-03212022.js"
            val vendorKey = "iabtechlab.com-omid"
            val verificationParams = "iabtechlab-Flipboard"
            verificationScripts2.add(VendorVerification(null, verificationUrl, vendorKey, verificationParams))
        }
        for (script in verificationScripts2) {
            val url = script.url
            // Scripts with a null or invalid URL are skipped silently. A URL that passes
            // isValidUrl but fails URL() throws MalformedURLException to the caller.
            if (url != null && URLUtil.isValidUrl(url)) {
                // The vendor key is passed only together with parameters; without parameters the
                // key is dropped as well.
                if (script.verificationParameters == null) {
                    val scriptResource: VerificationScriptResource =
                        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(url))

                    verificationScriptResourceList.add(scriptResource)
                } else {
                    val scriptResource: VerificationScriptResource =
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            script.vendorKey, URL(url), script.verificationParameters
                        )

                    verificationScriptResourceList.add(scriptResource)
                }
            }
        }
        val adSession: AdSession = AdSession.createAdSession(
            config, AdSessionContext.createNativeAdSessionContext(
                partner, omidJsScriptContent, verificationScriptResourceList, null, ""
            )
        )
        adSession.registerAdView(nativeAdView)
        return adSession
    }

    fun injectOmidScript(context: Context, adHtml: String): String {
        // Reads the script from the resource again on each call.
        return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
    }

    val isActive: Boolean get() = omidActive

    /**
     * Clamps the ratio to 0–1, and zero or negative inputs give 0. For example, volume 7 of 15
     * gives about 0.467, and 20 of 15 gives 1.
     */
    private fun volumeRatio(deviceVolume: Int, maxVolume: Int): Float {
        if (maxVolume > 0 && deviceVolume > 0) {
            val ratio = deviceVolume / maxVolume.toFloat()
            return if (ratio > 1F) 1F else ratio
        } else {
            return 0F
        }
    }
}
