package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each lambda here captures nothing, so it is built once and shared by every call site rather than
 * recreated on each recomposition.
 */
internal object `ComposableSingletons$FeatureCommonKt` {
    /**
     * The integer key identifies this lambda's group in the composition and must not repeat within
     * the object. Passing false turns off change tracking, which holds only while the body reads
     * no outside state.
     */
    internal val `lambda$610431995`: Function2<Composer, Int, Unit> = composableLambdaInstance(610431995, false) @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back"
        )
        Unit
    } as Function2<Composer, Int, Unit>

    internal val `lambda$922084495`: Function2<Composer, Int, Unit> = composableLambdaInstance(922084495, false) @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Refresh"
        )
        Unit
    } as Function2<Composer, Int, Unit>

    internal val `lambda$710080215`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(710080215, false) @Composable { _: RowScope -> Text(text = "Done") } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1644455947`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1644455947, false) @Composable { _: RowScope -> Text(text = "Cancel") } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1127968917`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1127968917, false) @Composable { _: RowScope -> Text(text = "Share text") } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Renders nothing, for a row slot that must be supplied but stays empty.
     */
    internal val `lambda$1290296995`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1290296995, false) @Composable { _: RowScope -> } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1142185292`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1142185292, false) @Composable { _: RowScope -> Text(text = "Try again") } as Function3<RowScope, Composer, Int, Unit>
}
