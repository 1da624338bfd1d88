package com.flipboard.mentions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.video.Mention as CoreActionEnv
import mention.CoreActionStates
import app.mentions.MentionsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

/**
 * [ViewModel] for performing mentions searching
 *
 * [suggestionsFlow] provides a live flow of [CoreActionEnv] results based on searching
 * with [onMentionUpdated]. You are expected to call [onMentionUpdated] on the text changing from
 * your current input.
 *
 * Once a user has selected a search result, call [selectMention], which will clear
 * [suggestionsFlow] and provide the mention to [selectedMentionsFlow].
 *
 * After the text has been sent or the user otherwise leaves this flow, reset the state of
 * the ViewModel with [reset], which will clear [suggestionsFlow] and [selectedMentionsFlow]
 */
class MentionsViewModel(private val mentionsRepository: MentionsRepository) : ViewModel() {
    private val suggestions = MutableStateFlow<List<CoreActionEnv>>(listOf())
    private val selectedMentions = MutableStateFlow<List<CoreActionEnv>>(listOf())
    private var searchJob: Job? = null

    /**
     * MentionSet is public to allow the caller to check the context of the mention being used
     */
    var mentionSet = CoreActionStates()
        private set

    /**
     * Each read builds a new flow over the state, and a collector first receives the current list.
     */
    val suggestionsFlow: Flow<List<CoreActionEnv>>
        get() = suggestions.buffer()

    val selectedMentionsFlow: Flow<List<CoreActionEnv>>
        get() = selectedMentions.buffer()

    /**
     * Suggestions are cleared before the mention is recorded, and toList publishes a copy, not the
     * set's own collection.
     */
    fun selectMention(mention: CoreActionEnv) {
        searchJob?.cancel()
        suggestions.value = listOf()
        mentionSet.addMention(mention)
        selectedMentions.value = mentionSet.selectedMentions().toList()
    }

    /**
     * Search mention results based on current context
     */
    fun onMentionUpdated(clearOldMentions: Boolean) {
        // Runs in viewModelScope, so a pending search is cancelled when the ViewModel is cleared;
        // a newer call cancels it too, so a late result can't replace newer suggestions.
        searchJob?.cancel()
        if (clearOldMentions) {
            selectedMentions.value = mentionSet.selectedMentions().toList()
        }
        searchJob = viewModelScope.launch {
            // With no active mention the repository is not queried and suggestions become empty.
            if (!mentionSet.isActive()) {
                suggestions.value = listOf()
            } else {
                suggestions.value = mentionsRepository.searchMentions(mentionSet.query())
            }
        }
    }

    fun reset() {
        // A new state drops every tracked mention, and both flows then emit empty lists.
        searchJob?.cancel()
        mentionSet = CoreActionStates()
        selectedMentions.value = listOf()
        suggestions.value = listOf()
    }
}
