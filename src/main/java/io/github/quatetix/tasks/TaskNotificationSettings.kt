/*
 * Two composables handle task reminder notifications: one asks for the notification permission
 * once when dated tasks are shown, and the other draws the notifications settings page. Both work
 * through a controller from TaskReminders. They read and write its preferences under the keys
 * "enabled", "asked", "hour", "minute" and "previews", then call TaskReminders.reconcile or start
 * so scheduled reminders follow the change. The settings page bumps an integer counter after each
 * edit, permission result and resume. The remembered permission checks are keyed on that counter,
 * so they are read again after each of these events.
 */
package io.github.quatetix.tasks

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun TaskNotificationPermission(app: Application, dated: Boolean) {
    // When TaskReminders.registered returns null, the function returns early, so nothing is
    // launched and no permission is requested.
    val controller = TaskReminders.registered(app) ?: return
    // The callback ignores whether the user granted or denied, and reconciles either way so
    // reminders match the resulting permission state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        TaskReminders.reconcile(app)
    }
    // Request the permission at most once, and only for dated tasks.
    LaunchedEffect(dated) {
        // Nothing is done for undated tasks, when reminders are off, below API 33 (where
        // POST_NOTIFICATIONS is not a runtime permission), or when permission is already held.
        // Because the effect is keyed on dated, a change from false to true runs these checks
        // again.
        if (!dated || !controller.enabled || Build.VERSION.SDK_INT < 33 || controller.permissionGranted()) return@LaunchedEffect
        if (controller.preferences.getBoolean("asked", false)) return@LaunchedEffect
        // The flag is saved before the dialog opens, so dismissing it still counts as asked and
        // this path never asks again. The settings page sets the same flag but asks without
        // checking it.
        controller.preferences.edit().putBoolean("asked", true).apply()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

@Composable
fun TaskNotificationSettings(app: Application, close: () -> Unit) {
    val activityContext = LocalContext.current
    val controller = remember(app) { TaskReminders.controller(app) }
    // The counter's value is never used, only its changes. Each increment invalidates the
    // remembered allowed and exactAllowed values below.
    val refresh = remember { mutableIntStateOf(0) }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresh.intValue++
        TaskReminders.reconcile(app)
    }
    // The exact alarm settings screen returns no useful result, so the callback refreshes and
    // reconciles whenever the user comes back.
    val exactAlarmLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refresh.intValue++
        TaskReminders.reconcile(app)
    }
    BackHandler(onBack = close)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On each ON_RESUME the page refreshes and reconciles, which picks up changes made in system
    // settings that no launcher reports. The observer is removed on dispose or when the lifecycle
    // instance changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refresh.intValue++
                TaskReminders.reconcile(app)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Reading refresh.intValue here as the key also makes this composable recompose when the
    // counter changes.
    val allowed = remember(refresh.intValue) { controller.allowed() }
    val exactAllowed = remember(refresh.intValue) {
        app.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    }

    SettingsPage(
        "Tasks",
        close,
        "Notifications"
    ) {
        Text(
            "Alerts work from saved tasks while offline, including reminders received through CalDAV.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SettingsGroup("Reminder delivery") {
            // Turning the toggle on while the permission is missing on API 33+ marks it asked and
            // requests it at once. Turning it off only saves the flag and calls
            // TaskReminders.start.
            SettingsToggle(
                title = "Task reminders",
                checked = controller.enabled,
                onCheckedChange = {
                    controller.preferences.edit().putBoolean("enabled", it).apply()
                    refresh.intValue++
                    TaskReminders.start(app)
                    if (it && !controller.permissionGranted() && Build.VERSION.SDK_INT >= 33) {
                        controller.preferences.edit().putBoolean("asked", true).apply()
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                modifier = Modifier.testTag("task-reminders-enabled")
            )
            Text(
                text = if (allowed) "Notifications allowed" else "Notifications are blocked. Allow them to receive reminders.",
                color = if (allowed) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("task-notification-status")
            )
            // permissionGranted is not remembered, so it is checked again on every recomposition
            // that the counter triggers, and the button hides once permission is granted.
            if (!controller.permissionGranted() && Build.VERSION.SDK_INT >= 33) {
                OutlinedButton(
                    onClick = {
                        controller.preferences.edit().putBoolean("asked", true).apply()
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier.testTag("allow-task-notifications")
                ) { Text("Allow notifications") }
            }
            // The activity is started from the Application context, which needs
            // FLAG_ACTIVITY_NEW_TASK. Any change the user makes there comes back through the
            // ON_RESUME observer.
            AuroraTextAction(
                onClick = {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    app.startActivity(intent)
                }
            ) { Text("Open notification settings") }
        }

        SettingsGroup("Reminder time") {
            Text("Timed tasks alert at their due time. Date-only tasks use this daily time. A saved explicit reminder takes precedence.")
            // The dialog is built with the activity context because a dialog needs an activity
            // window. It opens at the saved hour and minute and follows the system's 24-hour
            // setting.
            OutlinedButton(
                onClick = {
                    TimePickerDialog(activityContext, { _, hour, minute ->
                        controller.preferences.edit()
                            .putInt("hour", hour)
                            .putInt("minute", minute)
                            .apply()
                        refresh.intValue++
                        TaskReminders.reconcile(app)
                    }, controller.hour, controller.minute, DateFormat.is24HourFormat(app)).show()
                },
                modifier = Modifier.testTag("task-daily-reminder-time")
            ) {
                // For example, hour 14 and minute 5 show as "14:05" in 24-hour mode and as "2:05
                // PM" in 12-hour mode with an English locale.
                val pattern = if (DateFormat.is24HourFormat(app)) "HH:mm" else "h:mm a"
                val time = LocalTime.of(controller.hour, controller.minute)
                    .format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
                Text(time)
            }
            Text(
                text = if (exactAllowed) "Precise alarms allowed" else "Android may delay reminders during sleep. Allow precise alarms for the scheduled time.",
                modifier = Modifier.testTag("task-precise-status")
            )
            // The package: URI opens this app's own entry on the exact alarm permission screen.
            if (!exactAllowed) {
                OutlinedButton(
                    onClick = {
                        exactAlarmLauncher.launch(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${app.packageName}")
                            )
                        )
                    },
                    modifier = Modifier.testTag("allow-task-precise")
                ) { Text("Allow precise alarms") }
            }
        }

        SettingsGroup("Privacy") {
            // The toggle only saves the flag and reconciles, so reminders that are already
            // scheduled are rebuilt with or without titles.
            SettingsToggle(
                title = "Show task titles",
                checked = controller.previews,
                onCheckedChange = {
                    controller.preferences.edit().putBoolean("previews", it).apply()
                    refresh.intValue++
                    TaskReminders.reconcile(app)
                },
                supportingText = "Titles are hidden by default. Android controls lock-screen visibility.",
                modifier = Modifier.testTag("task-reminder-previews")
            )
        }
    }
}
