package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the plugins screen. */
internal object `ComposableSingletons$PluginsScreenKt` {
		/**
		 * Each lambda captures no state, so one instance is built once and reused by every caller;
		 * a stable instance lets Compose skip recomposing that slot. The JvmName fixes the JVM
		 * getter name, so renaming it breaks callers compiled against the old name.
		 */
		@get:JvmName(name = "getLambda\$_821107004\$app")
		internal val `lambda$_821107004` : @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Rounded.Add, contentDescription = "Install plugin") }
		@get:JvmName(name = "getLambda\$_784508486\$app")
		internal val `lambda$_784508486` : @Composable () -> Unit = @Composable { Text("Search plugins") }
		@get:JvmName(name = "getLambda\$_1285488197\$app")
		internal val `lambda$_1285488197` : @Composable LazyItemScope.() -> Unit = @Composable { FeatureLoading() }
		@get:JvmName(name = "getLambda\$228532210\$app")
		internal val `lambda$228532210` : @Composable LazyItemScope.() -> Unit = @Composable { FeatureEmpty(title = "No plugins found", detail = "Install a plugin by its supported Git or catalog identifier.") }
		@get:JvmName(name = "getLambda\$1966286147\$app")
		internal val `lambda$1966286147` : @Composable RowScope.() -> Unit = @Composable { Text("Capabilities") }
		@get:JvmName(name = "getLambda\$_1533821224\$app")
		internal val `lambda$_1533821224` : @Composable LazyItemScope.() -> Unit = @Composable { Text(text = "Dashboard routes are mounted when the host starts. A newly installed or enabled plugin may need a host restart before its routes become available. This screen never restarts your server.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
		@get:JvmName(name = "getLambda\$333832810\$app")
		internal val `lambda$333832810` : @Composable RowScope.() -> Unit = @Composable { Text("Done") }
		@get:JvmName(name = "getLambda\$_290841167\$app")
		internal val `lambda$_290841167` : @Composable () -> Unit = @Composable { Text("Companion capabilities") }
		@get:JvmName(name = "getLambda\$756688934\$app")
		internal val `lambda$756688934` : @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }
		@get:JvmName(name = "getLambda\$_1279122837\$app")
		internal val `lambda$_1279122837` : @Composable () -> Unit = @Composable { Text("Install a plugin") }
		@get:JvmName(name = "getLambda\$_803686468\$app")
		internal val `lambda$_803686468` : @Composable () -> Unit = @Composable { Text("Git or catalog identifier") }
}
