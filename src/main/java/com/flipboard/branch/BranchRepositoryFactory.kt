/*
 * Constructs BranchRepository instances and adapts a Firebase logger that takes a Throwable and a
 * message into the string-only logger the repository expects.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties

object BranchRepositoryFactory {
    fun createRepository(
        context: Context,
        logBranchErrorToFirebase: (String) -> Unit,
        inviteUrlHandler: (String, BranchProperties) -> Intent,
    ) = BranchRepository(
        context,
        logBranchErrorToFirebase,
        inviteUrlHandler,
    )

    fun createErrorLogger(
        logToFirebaseFunction: (Throwable, String) -> Unit
    ): (String) -> Unit {
        // Each call pairs the message with a new RuntimeException that has fixed text, so only the
        // string differs between logged Branch errors.
        return { s: String -> logToFirebaseFunction(RuntimeException("There was a problem with a Branch URL"), s) }
    }
}
