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
import sj.f_2

class BranchRepository(
    context: Context,
    private val logToFirebase: (String) -> Unit,
    private val inviteUrlHandler: (String, BranchProperties) -> Intent,
) {
    /**
     * Becomes true once a non-null response or stored properties decode. It is never reset to
     * false.
     */
    var initialized: Boolean = false
        private set

    init {
        sj.c_2.Q(context)
    }

    private fun handleBranchResponse(
        branchSetupCompleteListener: (BranchProperties?) -> Unit,
        obj: JSONObject?,
        error: f_2?,
    ) {
        try {
            // A null obj gives null properties. The listener runs before initialized is set and
            // before any error is logged.
            val properties = obj?.let {
                appJson().decodeFromString<BranchProperties>(it.toString())
            }
            branchSetupCompleteListener.invoke(properties)
            if (obj != null) initialized = true

            error?.let { logToFirebase(it.a()) }
        } catch (ignored: IllegalArgumentException) {
            branchSetupCompleteListener.invoke(null)
        }
    }

    fun getStoredProperties(context: Context): BranchProperties? {
        // Returns null when nothing is stored or the stored JSON fails to decode.
        val jsonObject = sj.c_2.Q(context).Y() ?: return null
        return try {
            val branchProperties = appJson().decodeFromString<BranchProperties>(jsonObject.toString())
            initialized = true
            branchProperties
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun startSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        val intentData = activity.intent.data
        sj.c_2
            .G0(activity)
            .c { obj: JSONObject?, err: f_2? ->
                handleBranchResponse(branchSetupCompleteListener, obj, err)
            }
            .d(intentData)
            .a()
    }

    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent> =
        callbackFlow<String?> {
            // Each URL passed to onDeepLinkCreated is mapped to an Intent by inviteUrlHandler.
            val branchUrl = uj.d_2()
                .addBranchProperties(branchProperties)
            rj.a_2()
                .a(
                    context,
                    branchUrl
                ) { url, error ->
                    onDeepLinkCreated(this, url, error)
                }

            // Keeps the producer open until onDeepLinkCreated closes the channel or the collector
            // cancels.
            awaitClose { }
        }.map { url -> inviteUrlHandler(url!!, branchProperties) }

    private fun onDeepLinkCreated(
        channel: ProducerScope<String?>,
        url: String?,
        error: f_2?,
    ) {
        if (url == null) {
            channel.cancel("There was an error creating a branch deeplink: ${error?.a()}")
        }
        // Still attempted after a cancel, so the cancellation ends up in the Firebase log
        val result = channel.trySendBlocking(url)
        if (result.isFailure) {
            logToFirebase(
                result.exceptionOrNull()?.stackTraceToString()
                    ?: "Error emitting branch deeplink"
            )
        }
        // Closes after the single result so the flow completes instead of suspending in
        // awaitClose.
        channel.channel.close()
    }
}
