package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each label holds a fixed string and reads no state, so tracking is off and one instance serves
 * every recomposition.
 */
internal object `ComposableSingletons$FilePreviewScreenKt` {
    internal val `lambda$853592735`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(853592735, false) @Composable { _: RowScope -> Text(text = "Save") } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A negative key is as valid as the others.
     */
    internal val `lambda$_807515128`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-807515128, false) @Composable { _: RowScope -> Text(text = "Share") } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1557001768`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1557001768, false) @Composable { _: RowScope -> Text(text = "Open") } as Function3<RowScope, Composer, Int, Unit>
}
