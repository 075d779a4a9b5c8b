/*
 * Holds the app's whole state in one immutable value: the saved and selected servers, profiles,
 * sessions and chat library, the open transcript, the draft with its attachments, loading and
 * sending flags, connection and error text, and paging positions for sessions and older messages.
 * The defaults describe an empty start with no server selected, profile "default", connection
 * "disconnected" and appearance "dark".
 */
package com.obletec.hermex

import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerInfo
import com.obletec.hermex.data.Session
import java.util.UUID

/**
 * Each new instance built without a contextId gets a fresh random UUID string, while copy() keeps
 * the current one. Both paging pairs start at no more pages and offset 0.
 */
data class AppState(
    val servers: List<ServerConfig> = emptyList(),
    val server: ServerConfig? = null,
    val info: ServerInfo? = null,
    val profiles: List<Profile> = emptyList(),
    val profile: String = "default",
    val sessions: List<Session> = emptyList(),
    val library: ChatLibrary = ChatLibrary(),
    val newChatProject: ProjectFolder? = null,
    val session: Session? = null,
    val transcript: TranscriptState = TranscriptState(),
    val destination: Destination = Destination.HOME,
    val draft: String = "",
    val attachments: List<Attachment> = emptyList(),
    val loading: Boolean = false,
    val loadingChat: Boolean = false,
    val sending: Boolean = false,
    val connection: String = "disconnected",
    val error: String? = null,
    val demo: Boolean = false,
    val archived: Boolean = false,
    val appearance: String = "dark",
    val models: List<Pair<String, String>> = emptyList(),
    val showActivityDetails: Boolean = false,
    val notice: String? = null,
    val phoneBrowserActive: Boolean = false,
    val phoneBrowserBusy: Boolean = false,
    val phoneBrowserTrusted: Boolean = false,
    val pendingModel: Pair<String, String>? = null,
    val contextId: String = UUID.randomUUID().toString(),
    val voiceRequested: Boolean = false,
    val queuedText: String = "",
    val searchQuery: String = "",
    val hasMoreSessions: Boolean = false,
    val nextSessionsOffset: Int = 0,
    val loadingMore: Boolean = false,
    val hasOlderMessages: Boolean = false,
    val nextTranscriptOffset: Int = 0,
    val loadingOlder: Boolean = false,
)
