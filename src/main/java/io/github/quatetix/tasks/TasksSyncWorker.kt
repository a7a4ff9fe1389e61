package io.github.quatetix.tasks

import android.app.Application
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic background sync that SyncScheduler enqueues. */
internal class TasksSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        SyncEngine.get(applicationContext as Application).synchronise(SyncReason.Background)
        return Result.success()
    }
}
