package io.github.quatetix.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts below narrow each lambda instance to its slot's function type; they are unchecked,
 * hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsWorkspaceSettings {
    /**
     * Each lambda is built once here and shared, so every use reuses the same instance instead of
     * allocating a new one.
     */
    internal val `lambda$-720726935`: @Composable () -> Unit = composableLambdaInstance(
        -720726935,
        false,
        @Composable {
            Text("WebDAV folder address")
        },
    ) as @Composable () -> Unit

    internal val `lambda$1701026824`: @Composable () -> Unit = composableLambdaInstance(
        1701026824,
        false,
        @Composable {
            Text("https://server/files/Aurora/")
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver fits row-scoped content slots; the scope itself is unused.
     */
    internal val `lambda$153317695`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        153317695,
        false,
        @Composable { _: RowScope ->
            Text("Save & sync")
        },
    ) as @Composable (RowScope.() -> Unit)

    internal val `lambda$1674726061`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        1674726061,
        false,
        @Composable { _: RowScope ->
            Text("Publish selected list")
        },
    ) as @Composable (RowScope.() -> Unit)
}
