package io.github.quatetix.tasks

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlin.concurrent.thread

/** Receives the next reminder alarm set by TaskReminderController and runs the reminders' upkeep. */
class TaskAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TaskReminders.ACTION) return
        val result = goAsync()
        TaskReminders.reconcile(context.applicationContext as Application)
        thread {
            runCatching { TaskReminders.awaitIdle() }
            result.finish()
        }
    }
}
