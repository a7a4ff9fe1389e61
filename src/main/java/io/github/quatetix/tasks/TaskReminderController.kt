/*
 * Keeps task reminder notifications and a single wake-up alarm in step with the task store.
 * maintain first ensures the notification channel exists. It then asks the repository for an
 * "alarms" state that lists active tags, the next alarm time and due tasks. From that it cancels
 * stale notifications, schedules the next alarm, redacts shown notifications when previews are
 * off, and posts and acknowledges each due task. Settings are read from a per-channel preferences
 * file on every access, and maintain is synchronized so its notification and alarm changes do not
 * interleave.
 */
package io.github.quatetix.tasks

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.notification.StatusBarNotification

import androidx.core.content.ContextCompat

import java.time.Instant
import java.time.ZoneId

/**
 * When scheduleOverride is given, it receives each alarm time instead of AlarmManager, so
 * scheduling can be observed without real alarms.
 */
internal class TaskReminderController(
    private val app: Application,
    val channel: String = TaskReminders.CHANNEL,
    private val scheduleOverride: ((Long?) -> Unit)? = null,
) {
    /**
     * The file name comes from the channel, so controllers on different channels keep separate
     * settings.
     */
    val preferences: SharedPreferences = app.getSharedPreferences("${channel}.preferences", Context.MODE_PRIVATE)

    val enabled get() = preferences.getBoolean("enabled", true)
    val previews get() = preferences.getBoolean("previews", false)
    /**
     * Out-of-range stored values are clamped, not rejected: a stored 25 reads as 23 and -4 reads
     * as 0.
     */
    val hour get() = preferences.getInt("hour", 9).coerceIn(0, 23)
    val minute get() = preferences.getInt("minute", 0).coerceIn(0, 59)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Below API 33 posting notifications needs no runtime permission, so this is true there
     * without a check.
     */
    fun permissionGranted() = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    fun allowed(): Boolean {
        if (!permissionGranted()) return false
        val manager = notifications
        if (!manager.areNotificationsEnabled()) return false
        // A channel the user turned off has IMPORTANCE_NONE; a missing channel gives null, which
        // counts as allowed.
        return manager.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Creating a channel that already exists only updates its name and description, and the user's
     * importance choice is kept.
     */
    fun channel() {
        notifications.createNotificationChannel(
            NotificationChannel(channel, "Task reminders", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Due tasks and saved reminder times"
            },
        )
    }

    // Called from maintain while this controller's lock is held.
    private fun schedule(at: Long?) {
        // With an override, the system alarm is left untouched and only the override receives the
        // time.
        scheduleOverride?.let {
            it(at)
            return
        }
        val alarms = app.getSystemService(AlarmManager::class.java)
        val pending = TaskReminders.pending(app)
        // The previous alarm is cancelled first so at most one reminder alarm stays pending; a
        // null time just leaves it cancelled.
        alarms.cancel(pending)
        if (at == null) return
        // at is in epoch seconds, and AlarmManager expects milliseconds.
        val time = at * 1000
        // Without exact-alarm access the alarm is set inexactly, so it may fire later than asked.
        if (!alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending)
            return
        }
        try {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending)
        } catch (error: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending)
        }
    }

    @Synchronized
    fun maintain(now: Long = Instant.now().epochSecond, permission: Boolean? = null) {
        // The channel must exist before allowed() reads its importance and before anything is
        // posted.
        channel()
        val active = notifications.activeNotifications.filter {
            it.notification.channelId == channel
        }.toMutableList()
        // Disabled reminders clear both the alarm and every notification on this channel.
        if (!enabled) {
            schedule(null)
            active.forEach { notifications.cancel(it.tag, it.id) }
            return
        }
        val repository = TasksRepository(app)
        val state = repository.execute(
            command(
                "alarms",
                "now" to now,
                "zone" to ZoneId.systemDefault().id,
                "date_hour" to hour,
                "date_minute" to minute,
            ),
        )
        // These are the tags the repository still treats as active; any posted notification
        // outside this set is stale.
        val activeTags = state.getJSONArray("active").let { tags ->
            (0 until tags.length()).mapTo(mutableSetOf()) { tags.getString(it) }
        }
        active.filter { it.tag !in activeTags }.forEach {
            notifications.cancel(it.tag, it.id)
            // Removing the entry from active keeps the later redaction and the count limited to
            // notifications that are still shown.
            active.remove(it)
        }
        // An explicit permission argument replaces the allowed() check.
        if (!(permission ?: allowed())) {
            schedule(null)
            active.forEach { notifications.cancel(it.tag, it.id) }
            return
        }
        if (activeTags.isEmpty()) {
            schedule(null)
            return
        }
        // The alarm is never more than a day away, so maintain runs at least daily. With now 1,000
        // and next null, the alarm goes to 87,400; a past next of 500 gives max(1,001, 500) =
        // 1,001, which keeps the alarm in the future.
        val nextAttempt = now + 86_400
        val next = if (state.isNull("next")) {
            nextAttempt
        } else {
            minOf(state.getLong("next"), nextAttempt)
        }
        schedule(maxOf(now + 1, next))
        // When previews are off, shown notifications that still carry task details are rebuilt
        // with the generic title and text. Ones already redacted are skipped, and setOnlyAlertOnce
        // keeps the update silent.
        if (!previews) {
            active.filterNot {
                it.notification.extras.getString(Notification.EXTRA_TITLE) == "Aurora Tasks" &&
                    it.notification.extras.getString(Notification.EXTRA_TEXT) == "Open to view your reminder"
            }.forEach { current ->
                notifications.notify(
                    current.tag,
                    current.id,
                    Notification.Builder.recoverBuilder(app, current.notification)
                        .setContentTitle("Aurora Tasks")
                        .setContentText("Open to view your reminder")
                        .setOnlyAlertOnce(true)
                        .build(),
                )
            }
        }
        val due = state.getJSONArray("due").objects()
        val visibleTags = active.map { it.tag }
        // A due task whose tag is already shown replaces that notification, so only new tags add
        // to the count.
        val supplementalTags = due.map { it.getString("tag") }.filterNot(visibleTags::contains).toSet()
        // Keep at most 20 reminder notifications by dropping the oldest ones.
        val overflow = maxOf(0, active.size + supplementalTags.size - 20)
        // With 18 shown and 5 new tags, overflow is 3, so the three with the earliest postTime are
        // cancelled.
        active.sortedBy { it.postTime }.take(overflow).forEach { notifications.cancel(it.tag, it.id) }
        due.forEach { task ->
            val uuid = task.getString("uuid")
            val tag = task.getString("tag")
            // Request code 0 is shared, but the per-tag action and per-task data make each
            // PendingIntent distinct.
            val open = PendingIntent.getActivity(
                app,
                0,
                Intent(app, MainActivity::class.java)
                    .setAction("open.$tag")
                    .setData(Uri.parse("aurora-tasks://task/$uuid"))
                    .putExtra("task", uuid),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // This version is shown on a secure lock screen in place of the private notification.
            val public = Notification.Builder(app, channel)
                .setSmallIcon(R.drawable.ic_aurora_notification)
                .setContentTitle("Aurora Tasks")
                .setContentText("Task reminder")
                .build()
            val notification = Notification.Builder(app, channel)
                .setSmallIcon(R.drawable.ic_aurora_notification)
                .setContentTitle(if (previews) task.getString("title") else "Aurora Tasks")
                .setContentText(if (previews) "Task reminder" else "Open to view your reminder")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroup("aurora.tasks.reminders")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(public)
                .setWhen(task.getLong("alarm") * 1000)
                .build()
            // The tag plus the fixed id 1 identifies a reminder, so posting the same tag again
            // replaces its notification; acknowledge runs only after notify returns.
            notifications.notify(tag, 1, notification)
            repository.execute(command("acknowledge", "uuid" to uuid, "tag" to tag))
        }
    }
}
