/*
 * Loads the aurora_tasks_client native library on first use and exposes its two string-returning
 * entry points.
 */
package io.github.quatetix.tasks

object NativeTasks {
    init {
        System.loadLibrary("aurora_tasks_client")
    }

    external fun execute(path: String, request: String): String
    external fun network(path: String, request: String, secret: ByteArray, roots: ByteArray): String
}
