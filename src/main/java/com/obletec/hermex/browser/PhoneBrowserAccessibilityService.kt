package com.obletec.hermex.browser

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Reads and operates the default browser's window for PhoneBrowserAccess, and hosts the overlay.
 * A snapshot names each clickable or editable node with a ref (e1, e2…) that later actions use.
 */
class PhoneBrowserAccessibilityService : AccessibilityService() {
    private val references = mutableMapOf<String, AccessibilityNodeInfo>()

    override fun onServiceConnected() {
        super.onServiceConnected()
        PhoneBrowserAccess.attach(this)
        PhoneBrowserOverlay.attach(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        PhoneBrowserAccess.detach(this)
        PhoneBrowserOverlay.detach(this)
        clearReferences()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        when (event?.eventType) {
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> PhoneBrowserOverlay.windowChanged()
        }
    }

    override fun onInterrupt() = Unit

    fun clearReferences() = references.clear()

    /**
     * True when the topmost application window belongs to the default browser.
     */
    fun isDefaultBrowserForeground(): Boolean = browserRoot() != null

    suspend fun execute(tool: String, params: JSONObject): JSONObject {
        if (tool == "browser_navigate") return navigate(params.optString("url"))
        val root = browserRoot() ?: return failure("Open the default browser first with browser_navigate.")
        return when (tool) {
            "browser_snapshot" -> snapshot(root)
            "browser_click" -> act(params) { it.performAction(AccessibilityNodeInfo.ACTION_CLICK) }
            "browser_type" -> act(params) { node ->
                node.isEditable && node.performAction(
                    AccessibilityNodeInfo.ACTION_SET_TEXT,
                    Bundle().apply {
                        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, params.optString("text"))
                    })
            }
            "browser_scroll" -> done(scrollable(root)?.performAction(
                if (params.optString("direction") == "up") AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) == true)
            "browser_back" -> { clearReferences(); done(performGlobalAction(GLOBAL_ACTION_BACK)) }
            "browser_press" -> press(root, params.optString("key"))
            else -> failure("Unknown phone browser tool $tool.")
        }
    }

    private suspend fun navigate(url: String): JSONObject {
        val uri = Uri.parse(url.trim())
        if (uri.scheme != "http" && uri.scheme != "https") return failure("Only http and https addresses can be opened.")
        clearReferences()
        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(browserPackages().singleOrNull()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Waits briefly for the browser to come to the front, so a snapshot can follow at once.
        withTimeoutOrNull(5_000L) { while (browserRoot() == null) delay(100L) }
        return done(true).put("url", uri.toString())
    }

    private fun snapshot(root: AccessibilityNodeInfo): JSONObject {
        clearReferences()
        val lines = StringBuilder()
        describe(root, 0, lines)
        return done(true).put("snapshot", lines.toString().trimEnd()).put("element_count", references.size)
    }

    /**
     * One line per node that shows text or can be operated, indented under the nearest such
     * ancestor. Password fields are left out, with all their text.
     */
    private fun describe(node: AccessibilityNodeInfo, depth: Int, lines: StringBuilder) {
        if (node.isPassword || !node.isVisibleToUser) return
        val label = listOfNotNull(node.text, node.contentDescription, node.hintText)
            .map { it.toString().trim() }.firstOrNull { it.isNotEmpty() }
        val operable = node.isClickable || node.isEditable
        val shown = label != null || operable
        if (shown) {
            lines.append("  ".repeat(depth)).append("- ")
                .append(node.className?.toString()?.substringAfterLast('.') ?: "View")
            if (label != null) lines.append(" \"").append(label.replace("\n", " ").take(300)).append('"')
            if (operable) {
                val ref = "e${references.size + 1}"
                references[ref] = node
                lines.append(" [ref=").append(ref).append(']')
            }
            lines.append('\n')
        }
        for (index in 0 until node.childCount) {
            node.getChild(index)?.let { describe(it, if (shown) depth + 1 else depth, lines) }
        }
    }

    private fun act(params: JSONObject, action: (AccessibilityNodeInfo) -> Boolean): JSONObject {
        val ref = params.optString("ref").removePrefix("@")
        val node = references[ref] ?: return failure("Unknown ref $ref. Read a new snapshot.")
        return done(action(node))
    }

    private fun press(root: AccessibilityNodeInfo, key: String): JSONObject {
        if (!key.equals("Enter", ignoreCase = true) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return failure("Only Enter can be pressed on the phone browser.")
        }
        val focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return failure("No field has the focus.")
        return done(focused.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id))
    }

    private fun scrollable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (node.isScrollable) return node
        for (index in 0 until node.childCount) node.getChild(index)?.let(::scrollable)?.let { return it }
        return null
    }

    /**
     * The root of the topmost application window, when it belongs to a browser that opens web
     * links by default.
     */
    private fun browserRoot(): AccessibilityNodeInfo? {
        val root = windows.orEmpty().filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .maxByOrNull(AccessibilityWindowInfo::getLayer)?.root ?: return null
        return root.takeIf { it.packageName?.toString() in browserPackages() }
    }

    /**
     * The default browser; without one set, Android's chooser answers and every browser counts.
     */
    private fun browserPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE)
        val preferred = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        if (preferred != null && preferred != "android") return setOf(preferred)
        return packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.toSet()
    }

    private fun done(success: Boolean) =
        if (success) JSONObject().put("success", true) else failure("The browser did not accept the action.")

    private fun failure(message: String) = JSONObject().put("success", false).put("error", message)
}
