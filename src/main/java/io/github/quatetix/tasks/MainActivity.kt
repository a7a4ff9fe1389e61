/*
 * Hosts the Compose tasks UI and feeds it two one-shot inputs taken from the launching intent: a
 * web page and a task route. Both are held as Compose state, so changing them recomposes the UI.
 * They are re-read on every new intent and cleared by the UI's callbacks once handled. Lifecycle
 * callbacks tell the model whether the screen is visible, refresh it on resume and keep reminders
 * in step.
 */
package io.github.quatetix.tasks

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.quatetix.shared.settings.webPageFrom

class MainActivity : ComponentActivity() {
    private var page by mutableStateOf<String?>(null)
    private var route by mutableStateOf<String?>(null)
    private val model: TasksModel by viewModels()
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        page = webPageFrom(intent)
        route = intent.getStringExtra("task")
        setContent {
            // The route is captured for this composition.
            val value = route
            AuroraTheme {
                TasksApp(
                    model = model,
                    route = value,
                    consumed = {
                        if (route == value) {
                            // The route is cleared only if it still equals the captured value, so
                            // a newer route set by onNewIntent before this callback ran is kept.
                            route = null
                        }
                    },
                    page = page,
                    pageConsumed = {
                        page = null
                        intent.removeExtra("aurora_page_url")
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the intent property would still point at the old intent, and
        // pageConsumed would strip the extra from the wrong one.
        setIntent(intent)
        page = webPageFrom(intent)
        route = intent.getStringExtra("task")
    }

    override fun onResume() {
        super.onResume()
        model.refresh()
        TaskReminders.reconcile(application)
    }

    override fun onStart() {
        super.onStart()
        TaskReminders.start(application)
        model.onActive(true)
    }

    override fun onStop() {
        model.onActive(false)
        super.onStop()
    }
}
