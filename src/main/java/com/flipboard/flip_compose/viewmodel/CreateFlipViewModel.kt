package com.flipboard.flip_compose.viewmodel

import androidx.lifecycle.ViewModel
import app.config2.ErrorLogger
import app.flap.FlapService
import app.user.id.UserIdentity

/**
 * State of the flip composer; made by the app's dependency graph (app.config2.AppComponent).
 */
class CreateFlipViewModel(
    private val flapService: FlapService,
    private val userName: () -> String,
    private val userAvatarUrl: () -> String?,
    private val userIdentity: UserIdentity,
    private val errorLogger: ErrorLogger,
) : ViewModel()
