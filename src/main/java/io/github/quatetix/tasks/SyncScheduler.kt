/*
 * Keeps one unique periodic WorkManager job scheduled while any account is both enabled and
 * automatic, and cancels it otherwise. Calling this again after accounts change brings the
 * schedule back in line.
 */
package io.github.quatetix.tasks

import android.app.Application

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

internal object SyncScheduler {
    private const val name = "aurora.tasks.caldav.periodic"
    fun reconcile(application: Application, accounts: List<SyncAccount>) {
        val manager = WorkManager.getInstance(application)
        if (accounts.any { it.enabled && it.automatic }) {
            // Runs every 15 minutes, and only on a connected network. Retries back off
            // exponentially starting from 30 seconds.
            val request = PeriodicWorkRequest.Builder(TasksSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // UPDATE applies this request to any existing work of the same name.
            manager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request)
        } else manager.cancelUniqueWork(name)
    }
}
