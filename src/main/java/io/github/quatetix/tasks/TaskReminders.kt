/*
 * Coordinates reminder maintenance: one controller per files directory, a single background thread
 * that runs maintain passes one at a time, WorkManager jobs for periodic and retry passes, and the
 * PendingIntent that the controller's alarm targets. start sets up or cancels the periodic job and
 * then runs a first pass. changed runs a pass only for a controller that already exists, while
 * reconcile creates one if needed. A failed background pass falls back to a one-off WorkManager
 * retry.
 */
package io.github.quatetix.tasks

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object TaskReminders {
    const val CHANNEL = "tasks.reminders"
    const val ACTION = "io.github.quatetix.tasks.REMIND"

    private const val WORK = "aurora.tasks.reminders"
    /**
     * A single thread runs passes in the order they were submitted, never two at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val controllers = mutableMapOf<String, TaskReminderController>()

    @Synchronized
    fun registered(app: Application) = controllers[app.filesDir.absolutePath]

    @Synchronized
    fun controller(app: Application) = controllers.getOrPut(app.filesDir.absolutePath) {
        TaskReminderController(app)
    }

    @Synchronized
    internal fun register(app: Application, controller: TaskReminderController) {
        controllers[app.filesDir.absolutePath] = controller
    }

    /**
     * WorkManager is used only when the Application is its own application context; if the check
     * throws, it counts as false.
     */
    private fun nativeApp(app: Application) = runCatching {
        app.applicationContext === app
    }.getOrDefault(false)

    internal fun retry(app: Application) {
        if (!nativeApp(app)) return
        // KEEP leaves a pending retry in place, so repeated failures do not stack; the backoff
        // applies when the worker returns retry.
        WorkManager.getInstance(app).enqueueUniqueWork(
            "$WORK.retry",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<TaskReminderWorker>()
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    fun changed(app: Application) {
        val controller = registered(app) ?: return
        executor.execute {
            runCatching { controller.maintain() }.onFailure { retry(app) }
        }
    }

    fun reconcile(app: Application) {
        executor.execute {
            runCatching { controller(app).maintain() }.onFailure { retry(app) }
        }
    }

    internal fun awaitIdle() {
        // The empty task runs only after every earlier task on the single thread, so this waits
        // for queued passes and throws after 10 seconds.
        executor.submit { }.get(10, TimeUnit.SECONDS)
    }

    fun start(app: Application) {
        val controller = controller(app)
        if (!nativeApp(app)) {
            reconcile(app)
            return
        }
        val work = WorkManager.getInstance(app)
        if (controller.enabled) {
            // UPDATE keeps the existing 15 minute job instead of enqueueing a second one.
            work.enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<TaskReminderWorker>(15, TimeUnit.MINUTES).build(),
            )
        } else {
            work.cancelUniqueWork(WORK)
        }
        reconcile(app)
    }

    /**
     * The same target, action and request code yield the same PendingIntent each time, so schedule
     * can cancel the alarm it set earlier.
     */
    fun pending(context: Context): PendingIntent {
        val intent = Intent(context, TaskAlarmReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
