package chat.qrm

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine: MainActivity run in Robolectric, its host, with the stand-ins
 * up (the engine in this process, the HTTP services on 127.0.0.1, which the rig points the app's
 * settings at). Lets it run for `-Dstart.seconds` (default 5), then prints what the screen shows.
 * Run: `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(System.getProperty("start.seconds", "5").toInt() * 5) { Rig.idle(200); ui.waitForIdle() }
        println("qrm — what the screen shows:")
        ui.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" })
                .filter { it.isNotBlank() }.forEach { println("  $it") }
        }
        app.pause().stop().destroy()
    }
}
