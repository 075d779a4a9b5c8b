package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.SecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var store: SecureStore
    internal lateinit var mutable: MutableStateFlow<AppState>
    private var client: HermesClient? = null
    private var connectionJob: Job? = null
    private var eventsJob: Job? = null
    private var submitJob: Job? = null
    private var chatJob: Job? = null
    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    internal var projectJob: Job? = null
    private var monitoredSessionKey: String? = null
    internal var conversationGeneration = 0
    internal var olderMessages: List<ChatMessage> = emptyList()
    internal var reducer = TranscriptReducer()

    fun clearOfflineCache() {
        // With no server selected, nothing is cleared and no message is shown.
        val id = mutable.value.server?.id ?: return
        viewModelScope.launch(Dispatchers.IO) {
            store.clearCache(id)
        }
        // Set right away, before the clearing on the IO dispatcher has finished.
        mutable.update { it.copy(settingsMessage = "Offline data for this server was cleared.") }
    }

    private fun retire() {
        stopPhoneBrowser()
        pauseMonitoring()
        monitoredSessionKey = null
        // Bumped so any value captured under the previous conversation no longer matches the
        // current one.
        conversationGeneration += 1
        submitJob?.cancel()
        saveDraftNow()
        connectionJob?.cancel()
        eventsJob?.cancel()
        chatJob?.cancel()
        searchJob?.cancel()
        libraryJob?.cancel()
        projectJob?.cancel()
        olderMessages = emptyList()
        // Closed only after every job using it has been cancelled.
        client?.close()
        client = null
        // A fresh reducer, so no transcript state carries over.
        reducer = TranscriptReducer()
    }

}
