package io.github.quatetix.tasks

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run on demand (not a *Test, so `mvn test` skips it):
 * `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Opens MainActivity as the launcher does, lets it settle, prints the texts on the screen and
 * writes a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    // Launches MainActivity with the launcher's intent (ACTION_MAIN, CATEGORY_LAUNCHER).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        settle(rule)
        println("--- Texts on the screen ---")
        screenTexts(rule).forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/app-start.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- Screenshot: $file (${bitmap.width}x${bitmap.height}) ---")
    }
}

/** Runs the main looper for [seconds] of real time, so work on Dispatchers.IO lands, then lets Compose settle. */
fun settle(rule: AndroidComposeTestRule<*, *>, seconds: Int = 3) {
    repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    rule.waitForIdle()
}

/** Every text and content description in the Compose semantics tree, in screen order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "<${it.text}>" }
        node.children.forEach(::walk)
    }
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}

/**
 * The Application Robolectric runs (robolectric.properties). Robolectric creates no content
 * provider at start, so this starts the manifest's androidx.startup InitializationProvider as a
 * device does: WorkManager's initializer runs, and WorkManager.getInstance(app) works.
 */
class StartupApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getProviderInfo(ComponentName(this, InitializationProvider::class.java), 0)
        InitializationProvider().attachInfo(this, info)
    }
}
