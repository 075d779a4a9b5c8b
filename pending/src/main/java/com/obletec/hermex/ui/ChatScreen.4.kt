package com.obletec.hermex.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.system.ShareExports

// Click handlers of the session menu: each one closes the menu, then switches a dialog flag,
// forks or reconnects the session, or shares the transcript as Markdown.
fun onRenameSessionClick(
  showSessionMenu: MutableState<Boolean>,
  showRename: MutableState<Boolean>,
): Unit {
  chatScreenLambda8(showSessionMenu, false)
  chatScreenLambda26(showRename, true)
  return kotlin.Unit
}

fun onDeleteSessionClick(
  showSessionMenu: MutableState<Boolean>,
  showDelete: MutableState<Boolean>,
): Unit {
  chatScreenLambda8(showSessionMenu, false)
  chatScreenLambda17(showDelete, true)
  return kotlin.Unit
}

fun onForkSessionClick(
  model: AppViewModel,
  showSessionMenu: MutableState<Boolean>,
): Unit {
  chatScreenLambda8(showSessionMenu, false)
  model.forkSession()
  return kotlin.Unit
}

fun onExportConversationClick(
  app: AppState,
  context: Context,
  showSessionMenu: MutableState<Boolean>,
): Unit {
  chatScreenLambda8(showSessionMenu, false)
  // Messages are joined with a Markdown horizontal rule between them, with none before the first
  // or after the last. An empty transcript gives an empty string, which is still shared.
  val exportText: String =
      app.transcript.messages.joinToString(separator = "\n\n---\n\n", transform = ::exportMessageMarkdown)
  val send: Intent = ShareExports.text(context, "sommohermes-conversation.md", exportText)
  // The chooser asks the user for the receiving app each time instead of using a default.
  context.startActivity(Intent.createChooser(send, "Export conversation"))
  return kotlin.Unit
}

// Formats one message as a Markdown section headed by its role with the first letter capitalized.
fun exportMessageMarkdown(message: ChatMessage):
    CharSequence {
  // Only the first character changes, so "assistant" becomes "Assistant". An empty role stays
  // empty and leaves a bare "### " heading.
  val role: String = message.role.replaceFirstChar { c ->
      c.uppercase()
  }

  return "### $role\n\n${message.text}"
}

fun onReconnectClick(
  model: AppViewModel,
  showSessionMenu: MutableState<Boolean>,
): Unit {
  chatScreenLambda8(showSessionMenu, false)
  model.reconnect()
  return kotlin.Unit
}
