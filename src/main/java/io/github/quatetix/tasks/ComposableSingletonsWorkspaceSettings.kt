/*
 * Holds fixed composable lambdas that render settings-form text, each created once at object
 * initialization and shared by every caller.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWorkspaceSettings {
    internal val folderAddressLabel: @Composable () -> Unit = @Composable {
        Text("WebDAV folder address")
    }

    internal val folderAddressPlaceholder: @Composable () -> Unit = @Composable {
        Text("https://server/files/Aurora/")
    }

    /**
     * The RowScope receiver lets this lambda fill row-scoped content slots, which the plain
     * lambdas above cannot.
     */
    internal val saveAndSyncLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Save & sync")
    }

    internal val publishSelectedListLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Publish selected list")
    }
}
