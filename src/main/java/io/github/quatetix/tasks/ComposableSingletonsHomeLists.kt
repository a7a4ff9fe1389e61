/*
 * Holds two fixed-text Compose slot lambdas for a lazy list: a bold "My Lists" heading and a muted
 * caption about local lists. Both take a LazyItemScope receiver, so they only fit lazy item
 * content.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Neither lambda captures state, so each is built once and reused across recompositions. The
 * typography and colour are read from MaterialTheme when the lambda runs, so they follow the
 * caller's theme.
 */
internal object ComposableSingletonsHomeLists {
  /** @suppress */
  internal val myListsHeading: @Composable (LazyItemScope.() -> Unit) = {
        Text("My Lists", modifier = Modifier.padding(top = 20.dp, bottom = 6.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
      }

  /** @suppress */
  internal val localListsCaption: @Composable (LazyItemScope.() -> Unit) = {
        Text("Local lists stay on this device", modifier = Modifier.padding(start = 4.dp, top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      }
}
