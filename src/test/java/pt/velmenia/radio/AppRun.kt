// The app's start here (see README): MainActivity under Robolectric against the radio server
// stand-in, acting as the user with the steps of -Dsteps, comma separated: a text taps it,
// "placeholder=text" types into that field, "google:ID" answers Google's sign-in screen with an
// account holding that ID token ("google:" cancels it). Each screen and notification is printed.
package pt.velmenia.radio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class AppRun {
    @get:Rule val composeRule = createEmptyComposeRule()

    @Test fun run() {
        val server = startRadioServer("admin-id-token")
        val host = RadioHost()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        show("start")
        // The splash lasts two seconds, so the first screen worth reading shows after this.
        composeRule.mainClock.advanceTimeBy(2000)
        show("after 2 s")
        // With no steps property there are no steps, and blank entries from stray commas are
        // dropped.
        System.getProperty("steps").orEmpty().split(",").filter { it.isNotBlank() }.forEach { step ->
            when {
                // "google:" with nothing after it gives null, which cancels the sign-in.
                step.startsWith("google:") -> host.answerGoogleSignIn(activity, step.removePrefix("google:").ifEmpty { null })
                "=" in step -> composeRule.onAllNodesWithText(step.substringBefore("="))[0].performTextInput(step.substringAfter("="))
                else -> composeRule.onAllNodesWithText(step)[0].performClick()
            }
            // Three seconds on the app's clock, in small steps, so that answers and a poll come in.
            repeat(30) {
                // The sleep lets the server's own threads answer, and each idle moves the app's
                // clock 100 ms: 30 × 100 ms is 3 s.
                Thread.sleep(30)
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
            show(step)
            println("  notification: ${host.notification()}")
        }
        server.stop()
    }

    private fun show(title: String) {
        // An empty substring matches every node that has text, and the unmerged tree keeps each
        // text as its own node.
        val nodes = composeRule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        // Typed field contents show in brackets, apart from labels.
        val texts = nodes.map { node -> node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" } ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }
        println("$title: ${texts.joinToString(" | ")}")
    }
}
