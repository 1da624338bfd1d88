/*
 * Wraps the Branch SDK for three jobs. startSession hands an activity's intent data to a Branch
 * session and decodes the callback's JSON into BranchProperties. getStoredProperties decodes the
 * first-referring params that Branch keeps. getBranchDeepLink builds a short link from properties
 * and turns it into an Intent through inviteUrlHandler. Both decode paths set the shared
 * initialized flag, and Branch errors go to logToFirebase as plain strings.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import serialization.appJson
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties

class BranchRepository(
    context: Context,
    private val logToFirebase: (String) -> Unit,
    private val inviteUrlHandler: (String, BranchProperties) -> Intent,
) {
    /**
     * Nothing in this class sets this back to false.
     */
    var initialized: Boolean = false
        private set

    private val appContext: Context = context.applicationContext ?: context

    /**
     * Whether this install came from a Branch link: Branch kept the link's first-referring
     * properties.
     */
    fun isBranchInstall(): Boolean = initialized || getStoredProperties(appContext) != null

    /** Whether a Branch session or stored link has given properties yet. */
    fun isInitialized(): Boolean = initialized

    /**
     * Creates the Branch singleton up front, so later sessionBuilder and firstReferringParams
     * calls find it ready.
     */
    init {
        Branch.getAutoInstance(context)
    }

    private fun handleBranchResponse(
        branchSetupCompleteListener: (BranchProperties?) -> Unit,
        obj: JSONObject?,
        error: BranchError?,
    ) {
        try {
            val properties = obj?.let {
                appJson().decodeFromString<BranchProperties>(it.toString())
            }
            // The listener runs before initialized is set, so an isInitialized call inside it
            // still returns the old value.
            branchSetupCompleteListener.invoke(properties)
            if (obj != null) initialized = true

            // Logged even when obj is non-null, so a partial response still reaches the listener.
            error?.let { logToFirebase(it.message) }
        } catch (ignored: IllegalArgumentException) {
            // A decode failure reaches the listener as null, without logging and without touching
            // initialized; kotlinx SerializationException is an IllegalArgumentException.
            branchSetupCompleteListener.invoke(null)
        }
    }

    fun getStoredProperties(context: Context): BranchProperties? {
        // Null when Branch has no first-referring params.
        val jsonObject = Branch.getAutoInstance(context).firstReferringParams ?: return null
        return try {
            val branchProperties = appJson().decodeFromString<BranchProperties>(jsonObject.toString())
            // A side effect: after isBranchInstall finds stored params, isInitialized also returns
            // true.
            initialized = true
            branchProperties
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun startSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        val intentData = activity.intent.data
        Branch
            .sessionBuilder(activity)
            .withCallback { obj: JSONObject?, err: BranchError? ->
                handleBranchResponse(branchSetupCompleteListener, obj, err)
            }
            .withData(intentData)
            .init()
    }

    /**
     * callbackFlow bridges the one-shot generateShortUrl callback into a Flow; the map turns the
     * URL into an Intent for each collector.
     */
    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent> =
        callbackFlow<String?> {
            val branchUrl = LinkProperties()
                .addBranchProperties(branchProperties)
            BranchUniversalObject()
                .generateShortUrl(
                    context,
                    branchUrl
                ) { url, error ->
                    onDeepLinkCreated(this, url, error)
                }

            // Keeps the producer suspended until onDeepLinkCreated closes the channel;
            // callbackFlow throws if the block returns without awaitClose.
            awaitClose { }
        }.map { url -> inviteUrlHandler(url!!, branchProperties) }

    private fun onDeepLinkCreated(
        channel: ProducerScope<String?>,
        url: String?,
        error: BranchError?,
    ) {
        if (url == null) {
            // Cancelling the producer makes the following send fail, so a null URL never reaches
            // the !! in the map.
            channel.cancel("There was an error creating a branch deeplink: ${error?.message}")
        }
        // Still attempted after a cancel, so the cancellation ends up in the Firebase log
        val result = channel.trySendBlocking(url)
        if (result.isFailure) {
            logToFirebase(
                result.exceptionOrNull()?.stackTraceToString()
                    ?: "Error emitting branch deeplink"
            )
        }
        // Closing after one send ends the flow, so each collection yields at most one Intent.
        channel.channel.close()
    }
}
