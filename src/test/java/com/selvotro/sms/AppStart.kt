/*
 * Starts the app the way the launcher would under Robolectric and records its first screen. It
 * builds the launch-intent activity and follows the hand-off to OnboardingActivity when that
 * activity finishes at once. It then gathers every text in the Compose semantics tree and writes
 * the texts to a file, along with a rendered PNG of the window when drawing succeeds.
 */
package com.selvotro.sms

import android.app.Activity
import android.graphics.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.ui.main.NewMainActivity
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import java.io.File
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the app's first screen, as texts and a PNG, under target/start/. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty compose rule launches nothing itself and attaches to whatever activity is running,
     * which is why Robolectric builds the activities here.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // GatewayStub.shared is read for its side effect, and only when no gateway.api.url system
        // property is set.
        if (System.getProperty("gateway.api.url") == null) GatewayStub.shared
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = Robolectric.buildActivity(NewMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // With nothing saved it hands over to onboarding and finishes; Android would show that.
        if (activity.isFinishing) activity = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        compose.waitForIdle()
        // hasText with an empty substring matches every node that has any text. The unmerged tree
        // keeps child texts separate instead of folding them into their parents.
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // The path is relative to the test run's working directory.
        val out = File("target/start").apply { mkdirs() }
        File(out, "first-screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("${activity.javaClass.name} against ${BuildConfig.API_BASE_URL}: $texts")
        // The screenshot is best effort. A zero-sized view makes createBitmap throw, for example,
        // and the failure is only printed. The text file is already written by then.
        runCatching {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("No PNG: $it") }
    }
}
