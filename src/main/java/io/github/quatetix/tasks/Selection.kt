/*
 * Holds which screen and optional list are shown, defaulting to home.
 */
package io.github.quatetix.tasks

data class Selection(val screen: String = "home", val list: String? = null)
