package io.github.quatetix.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed-text slot lambdas capturing no state, each created once and reused. Entries 1 to 3 take no
 * receiver. Entries 4 to 9 need a RowScope receiver, so they only fit Row-scoped content
 * parameters.
 */
internal object ComposableSingletonsListInfo {
  /** @suppress */
  internal val lambda_1: @Composable () -> Unit = @Composable { Text("List Info") }

  /** @suppress */
  internal val lambda_2: @Composable () -> Unit = @Composable { Text("Name") }

  /** @suppress */
  internal val lambda_3: @Composable () -> Unit = @Composable { Text("None") }

  /** @suppress */
  internal val lambda_4: @Composable (RowScope.() -> Unit) = @Composable { Text("Save") }

  /** @suppress */
  internal val lambda_5: @Composable (RowScope.() -> Unit) = @Composable { Text("Cancel") }

  /** @suppress */
  internal val lambda_6: @Composable (RowScope.() -> Unit) = @Composable { Text("Move up") }

  /** @suppress */
  internal val lambda_7: @Composable (RowScope.() -> Unit) = @Composable { Text("Move down") }

  /** @suppress */
  internal val lambda_8: @Composable (RowScope.() -> Unit) = @Composable { Text("Pin earlier") }

  /** @suppress */
  internal val lambda_9: @Composable (RowScope.() -> Unit) = @Composable { Text("Pin later") }
}
