/*
 * Supplies fixed sample data: four profiles, eight sessions, per-profile folders and a
 * three-message chat. Folders name their member sessions by id. A session id changed here must
 * also change in the folder sets, or that chat drops out of folder filtering.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.ToolCall

object Demo {
    /**
     * Profile ids match the strings that sessions and projects() use; colors are given as names.
     */
    val profiles = listOf(
        Profile("hermes", name = "Hermes", description = "General assistant", model = "Claude Sonnet", color = "mint"),
        Profile("atlas", name = "Atlas", description = "Development", model = "Claude Opus", color = "coral"),
        Profile("nova", name = "Nova", description = "Research", model = "Gemini Pro", color = "lavender"),
        Profile("pixel", name = "Pixel", description = "Design", model = "GPT", color = "sky"),
    )

    /**
     * Mixes pinned and unread chats, chats with and without cwd or model, and one archived chat,
     * which the list shows only when archived chats are viewed.
     */
    val sessions = listOf(
        Session("demo-design", "atlas", "Android client", "Authentication and streaming changes ready for review.",
            messageCount = 12, pinned = true, cwd = "~/workspace/hermex", model = "Claude Sonnet", unread = true),
        Session("demo-research", "nova", "API contract review", "Gateway endpoints and event handling.",
            messageCount = 8, model = "Gemini Pro"),
        Session("demo-launch", "hermes", "Android release", "Review the build and internal testing checklist.",
            messageCount = 16, pinned = true, cwd = "/workspace/sommohermes", unread = true),
        Session("demo-notes", "hermes", "Desktop feature audit", "Projects, bot capabilities and workspace tools.",
            messageCount = 14, cwd = "/workspace/research"),
        Session("demo-markdown", "hermes", "Chat rendering", "Tables, code blocks and compact agent activity.",
            messageCount = 9, cwd = "/workspace/sommohermes"),
        Session("demo-ideas", "hermes", "Design notes", "Color accents and folder navigation.", messageCount = 7),
        Session("demo-week", "hermes", "Weekly tasks", "Review scheduled jobs and recent results.",
            messageCount = 6, model = "Claude Sonnet"),
        Session("demo-archive", "hermes", "Earlier release notes", "Archived review of the previous build.",
            messageCount = 5, archived = true, cwd = "/workspace/sommohermes"),
    )

    /**
     * Any profile other than hermes or atlas gets no folders. The last argument equals the size of
     * each id set; for example, the first hermes folder lists two ids and passes 2.
     */
    fun projects(profile: String) = when (profile) {
        "hermes" -> listOf(
            ProjectFolder("demo-launch", "SommoHermes", "/workspace/sommohermes", false, setOf("demo-launch", "demo-markdown"), 2),
            ProjectFolder("demo-notes", "Research", "/workspace/research", false, setOf("demo-notes"), 1),
        )
        "atlas" -> listOf(ProjectFolder("demo-dev", "Android", "/workspace/hermex", false, setOf("demo-design"), 1))
        else -> emptyList()
    }

    /**
     * Builds a new list on each call. The second message has empty text and carries only thinking
     * and a tool call, which covers a turn with activity but no answer.
     */
    fun messages() = listOf(
        ChatMessage("demo-1", "user", "Review the Android authentication and streaming implementation."),
        ChatMessage("demo-2", "assistant", text = "", thinking = "Checking login state, server isolation and replay sequencing.",
            tools = listOf(ToolCall("demo-tool", "read_file", "src/theme.kt", "Reviewed request construction and connection ownership."))),
        ChatMessage("demo-3", "assistant", text = """
## Review results

- **Authentication** — cookies are scoped to each configured server.
- **Streaming** — reconnect resumes the stored session without resending the prompt.
- **State** — drafts and cached messages stay with their server and Profile.

No blocking issue found in this example.
""".trimIndent()),
    )
}
