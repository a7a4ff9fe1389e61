package io.github.quatetix.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed-text slot lambdas capturing no state, each created once and reused. The title, name and
 * none labels take no receiver. The button labels need a RowScope receiver, so they only fit
 * Row-scoped content parameters.
 */
internal object ComposableSingletonsListInfo {
  /** @suppress */
  internal val listInfoTitle: @Composable () -> Unit = @Composable { Text("List Info") }

  /** @suppress */
  internal val nameLabel: @Composable () -> Unit = @Composable { Text("Name") }

  /** @suppress */
  internal val noneLabel: @Composable () -> Unit = @Composable { Text("None") }

  /** @suppress */
  internal val saveLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Save") }

  /** @suppress */
  internal val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Cancel") }

  /** @suppress */
  internal val moveUpLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Move up") }

  /** @suppress */
  internal val moveDownLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Move down") }

  /** @suppress */
  internal val pinEarlierLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Pin earlier") }

  /** @suppress */
  internal val pinLaterLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Pin later") }
}
