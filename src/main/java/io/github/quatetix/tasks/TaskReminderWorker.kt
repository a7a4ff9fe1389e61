/*
 * Runs one reminder maintenance pass for WorkManager on the IO dispatcher, using the controller
 * shared through TaskReminders. Cancellation is rethrown so WorkManager can stop the job, and any
 * other failure requests a retry under the request's backoff policy.
 */
package io.github.quatetix.tasks

import android.app.Application
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TaskReminderWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            TaskReminders.controller(applicationContext as Application).maintain()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.retry()
        }
    }
}
