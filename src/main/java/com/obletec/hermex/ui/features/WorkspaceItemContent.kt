/*
 * Draws one workspace listing entry as a tappable card. WorkspaceItemContent reads the JSON entry
 * at the given index and takes its name, directory flag and outside-workspace flag. It remembers a
 * WorkspaceItemClickAction built from these and the shared navigation states, and uses
 * WorkspaceItemRowContent as the card body. Taps only change the MutableStates the caller passes
 * in, so the surrounding screen reacts by opening a folder, showing a preview or showing an error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

// Card content for a workspace entry: icon, name, kind label and a chevron.
@Composable
internal fun ColumnScope.WorkspaceItemRowContent(
    directory: Boolean,
    name: String,
    outside: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // The icon is decorative, since the name text beside it carries the meaning.
        Icon(
            if (directory) Icons.Rounded.Folder else Icons.AutoMirrored.Rounded.InsertDriveFile,
            contentDescription = null,
            tint = if (directory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The weight fills the width left over, which pushes the chevron to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.Medium)
            // The outside label wins over the folder label. Files show their extension in upper
            // case, e.g. "notes.md" gives "MD", and a name with no dot gives "FILE".
            Text(
                if (outside) "Outside workspace" else if (directory) "Folder" else name.substringAfterLast('.', "File").uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Lazy list card for the workspace entry at [index] in [items]. */
@Composable
internal fun LazyItemScope.WorkspaceItemContent(
    items: List<*>,
    index: Int,
    relativeState: MutableState<String>,
    previewState: MutableState<WorkspaceFileReference?>,
    client: HermesClient,
    rootState: MutableState<String>,
    legacySessionId: String,
    errorState: MutableState<String?>,
) {
    // Throws ClassCastException if the element is not a JSONObject.
    val item = items[index] as JSONObject
    val name = text(
        item,
        "name"
    )
    val isDir = workspaceIsDirectory(item)
    val outside = flag(
        item,
        "target_outside_workspace"
    )
    // The action is rebuilt only when one of the keyed inputs changes, so a tap acts on the
    // current entry and states.
    val click = remember(
        outside,
        isDir,
        relativeState,
        name,
        previewState,
        client,
        rootState,
        legacySessionId
    ) {
        WorkspaceItemClickAction(
            outside,
            isDir,
            name,
            client,
            legacySessionId,
            errorState,
            relativeState,
            rootState,
            previewState
        )
    }
    // The remembered action becomes the card's click handler.
    FeatureCard(
        onClick = click,
        content = {
            WorkspaceItemRowContent(
                isDir,
                name,
                outside
            )
        }
    )
}
