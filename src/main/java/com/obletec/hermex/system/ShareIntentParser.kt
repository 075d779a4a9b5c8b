/*
 * Turns a send or send-multiple intent into SharedContent, joining subject and text into one body
 * and collecting attachment URIs; other actions give empty content.
 */
package com.obletec.hermex.system

import android.content.Intent
import android.net.Uri
import android.os.Build

object ShareIntentParser {
    fun parse(intent: Intent?): SharedContent {
        if (intent?.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return SharedContent()
        val subject = intent?.getStringExtra(Intent.EXTRA_SUBJECT)
        val text = intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        // Blank parts are dropped, a text equal to the subject is kept once, and the remaining
        // parts are joined by a blank line.
        val body = listOfNotNull(subject, text).filter(String::isNotBlank).distinct().joinToString("\n\n")
        val attachments = buildList {
            val action = intent?.action
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (action == Intent.ACTION_SEND_MULTIPLE) {
                    intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(::addAll)
                } else intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(::add)
            } else {
                @Suppress("DEPRECATION")
                if (action == Intent.ACTION_SEND_MULTIPLE) intent?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(::addAll)
                else intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(::add)
            }
            // Clip data is read too, so a URI in both the stream extra and the clip appears twice
            // until distinct removes it.
            intent?.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(::add)
            }
        }.filter { it.scheme == "content" }.distinct().take(16)
        return SharedContent(body, attachments)
    }
}
