/*
 * Error carrying a failure kind alongside its message.
 */
package io.github.quatetix.tasks

class TasksFailure(val kind: String, message: String) : IllegalStateException(message)
