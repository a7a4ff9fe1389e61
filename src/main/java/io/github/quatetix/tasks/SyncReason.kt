/*
 * Tells why a sync was requested; Manual and Change skip the interval check.
 */
package io.github.quatetix.tasks

enum class SyncReason { Manual, Change, Foreground, Background }
