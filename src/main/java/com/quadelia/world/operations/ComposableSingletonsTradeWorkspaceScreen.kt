package com.quadelia.world.operations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.layout.RowScope

// Composable lambdas cached once and reused by the trade workspace screen.
internal object `ComposableSingletons$TradeWorkspaceScreenKt` {

    /**
     * Each integer key must stay distinct from the other three, because the runtime uses it to
     * identify this lambda's group. False marks the instance as untracked.
     */
    internal val lambda_1: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1344956414,
        false,
        TradeWorkspaceScreenLambda1,
    ) as @Composable() (RowScope.() -> Unit)

    internal val lambda_2: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1901802276,
        false,
        TradeWorkspaceScreenLambda2,
    ) as @Composable() (RowScope.() -> Unit)

    /**
     * Unlike the others, this lambda has no RowScope receiver, so it can fill slots outside a Row.
     */
    internal val lambda_3: @Composable() (() -> Unit) = composableLambdaInstance(
        -254901418,
        false,
        TradeWorkspaceScreenLambda3,
    ) as @Composable() (() -> Unit)

    internal val lambda_4: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1665266105,
        false,
        TradeWorkspaceScreenLambda4,
    ) as @Composable() (RowScope.() -> Unit)
}
