package com.flipboard.commentary

import app.commentary.CommentaryThread
import app.user.id.UserRepository
import com.flipboard.networking.flap.data.FlapResult

/** Whether the server carried the request out. */
internal fun FlapResult.isSuccess(): Boolean = isSuccess

/** The key of the next page of the thread; null when the thread is complete. */
internal fun CommentaryThread.pageKey(): String? = pageKey

/** The id of the signed-in user. */
internal fun UserRepository.getUid(): String = uid
