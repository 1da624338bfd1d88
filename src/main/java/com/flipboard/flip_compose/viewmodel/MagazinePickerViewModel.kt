package com.flipboard.flip_compose.viewmodel

import androidx.lifecycle.ViewModel
import app.flap.FlapService
import app.user.id.UserIdentity
import com.flipboard.data.models.Magazine

/**
 * State of the magazine picker of the flip composer: the user's own magazines and those they
 * contribute to. Made by the app's dependency graph (app.config2.AppComponent).
 */
class MagazinePickerViewModel(
    private val flapService: FlapService,
    private val ownMagazines: () -> List<Magazine>,
    private val contributorMagazines: () -> List<Magazine>,
    private val userIdentity: UserIdentity,
) : ViewModel()
