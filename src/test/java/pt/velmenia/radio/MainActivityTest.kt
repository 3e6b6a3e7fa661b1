/*
 * Robolectric and Compose UI tests that drive MainActivity against a RadioServer, with RadioHost
 * playing the service system and Google's sign-in screen. Each test enters through launch or
 * signInAsAdmin, acts by tapping visible texts, then checks the screen, server.requests, the
 * shared preferences, RadioManager's flows and the LiveKit Room read by reflection. The Compose
 * clock is advanced past the two-second splash, while awaitApp idles the main looper. The server
 * is built with each test instance and stopped after each test.
 */
@file:OptIn(ExperimentalTestApi::class)

package pt.velmenia.radio

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.livekit.android.room.Room
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule: the tests launch MainActivity themselves through ActivityScenario and use the
     * rule only to find nodes and drive the Compose clock.
     */
    @get:Rule val composeRule = createEmptyComposeRule()
    /**
     * A field, so JUnit's fresh instance per test gives each test a new server with no alerts or
     * issued tokens, and its URL is set as the radio.server property before any activity launches;
     * only "admin-id-token" passes the admin Google check.
     */
    private val server = startRadioServer("admin-id-token")
    private val host = RadioHost()
    /**
     * Opened directly so tests can seed or inspect the savedAdminToken and savedAdminTokenExpiry
     * keys.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("RadioPrefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    /**
     * A getter, so each read asks the activity's ViewModelProvider, which hands back the
     * RadioManager already held rather than a new one.
     */
    private val radio get() = ViewModelProvider(activity)[RadioManager::class.java]

    /**
     * Closes the server's port after every test, including ones that already stopped it.
     */
    @After fun stopServer() = server.stop()

    private fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // 2000 ms of Compose time passes the splash; waiting for Ligar makes sure the listener
        // screen is up before a test acts.
        composeRule.mainClock.advanceTimeBy(2000)
        await("Ligar")
    }

    /**
     * Polls the Compose tree for up to 5 s for a node whose text matches exactly, and throws a
     * timeout if none appears.
     */
    private fun await(text: String) = composeRule.waitUntilAtLeastOneExists(hasText(text), 5000)

    // Waits on what the app does on its own clock (HTTP answers, the 3 s poll), which waitUntil does not advance.
    private fun awaitApp(condition: () -> Boolean) = composeRule.waitUntil(5000) {
        // Each round runs up to 100 ms of main-looper tasks before condition is read again; the
        // wait fails after 5 s of real time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Counts matches instead of asserting, so zero, one or several nodes are all handled.
     */
    private fun gone(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Clicks the first match, because texts such as Desligar appear on more than one node.
     */
    private fun tap(text: String) = composeRule.onAllNodesWithText(text)[0].performClick()

    private fun signInAsAdmin() {
        launch()
        tap("Administrador")
        // Answers the sign-in screen opened by the Administrador tap with the token the server
        // accepts; the closed-mic status text then marks the admin as connected.
        host.answerGoogleSignIn(activity, "admin-id-token")
        await("SISTEMA LIGADO (MIC FECHADO)")
    }

    /**
     * Reads RadioManager's private room field; null means no room is held, otherwise the Room
     * carries its connection state.
     */
    private fun room() = RadioManager::class.java.getDeclaredField("room").apply { isAccessible = true }.get(radio) as Room?

    @Test fun startShowsSplashForTwoSecondsThenListenerScreen() {
        // With a manual clock, the splash can be checked at 1900 ms and the listener screen at
        // 2100 ms.
        composeRule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        composeRule.mainClock.advanceTimeBy(1900)
        composeRule.onNodeWithText("Rádio Ciclismo Madeira").assertExists()
        assertTrue(gone("Ligar"))
        composeRule.mainClock.advanceTimeBy(200)
        composeRule.onNodeWithText("Ligar").assertExists()
        composeRule.onNodeWithText("Administrador").assertExists()
        assertTrue(gone("Rádio Ciclismo Madeira"))
    }

    @Test fun savedAdminSessionOpensAdminScreenUntilItExpires() {
        // An expiry one millisecond in the past makes this session stale, so launch must ignore it
        // and remove both keys.
        prefs.edit().putString("savedAdminToken", "t").putLong("savedAdminTokenExpiry", System.currentTimeMillis() - 1).commit()
        launch()
        assertTrue(gone("Sair"))
        assertFalse(prefs.contains("savedAdminToken") || prefs.contains("savedAdminTokenExpiry"))

        // A token the server issued, so the room's /rtc/validate accepts it; it is saved with a
        // minute left.
        val token = JSONObject(URL("${server.url}/api/public/token").readText()).getString("token")
        prefs.edit().putString("savedAdminToken", token).putLong("savedAdminTokenExpiry", System.currentTimeMillis() + 60_000).commit()
        // Recreating reruns the startup check against the new preferences, so the splash has to be
        // passed again.
        activity.recreate()
        composeRule.mainClock.advanceTimeBy(2000)
        await("Sair")
        listOf("Administrador", "Ligar", "Escrever comunicado").forEach { composeRule.onNodeWithText(it).assertExists() }
        // Ligar joins the room with the saved admin token.
        tap("Ligar")
        await("SISTEMA LIGADO (MIC FECHADO)")
        // Only the test's own fetch hit /api/public/token, so Ligar joined with the saved token
        // without requesting another.
        assertEquals(1, server.requests.count { it == "GET /api/public/token" })
    }

    @Test fun ligarListensLiveOnceAndDesligarLeaves() {
        launch()
        val click = composeRule.onNodeWithText("Ligar").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // The click action runs twice in one UI-thread turn, so the second arrives before the
        // first connect finishes; one token request shows the second was not a second join.
        composeRule.runOnUiThread { click(); click() }
        await("A OUVIR EM DIRETO")
        assertEquals(2, composeRule.onAllNodesWithText("Desligar").fetchSemanticsNodes().size)
        assertEquals(1, server.requests.count { it == "GET /api/public/token" })
        assertEquals("📻 Onda Exemplo" to "A ouvir em direto", host.notification())

        tap("Desligar")
        await("Ligar")
        assertNull(room())
        assertNull(host.notification())
        val polls = server.requests.count { it == "GET /api/alerts" }
        // Seven seconds of looper time would allow two 3 s polls; an unchanged count shows polling
        // stopped with Desligar.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertEquals(polls, server.requests.count { it == "GET /api/alerts" })

        // Offline: the connect fails and Ligar comes back.
        server.stop()
        tap("Ligar")
        // Ligar shows both before the tap and after the failure, so the test first waits for the
        // connect attempt to end.
        awaitApp { !radio.isConnecting.value }
        await("Ligar")
        assertFalse(radio.isConnected.value)
    }

    @Test fun comunicadosArePolledNewestLastAndLatestHeldFiveSeconds() {
        launch()
        tap("Ligar")
        await("A OUVIR EM DIRETO")
        // The alerts heading stays hidden while no alert exists.
        assertTrue(gone("Comunicados da Direção de Prova"))
        server.addAlert("Partida às 10h")
        server.addAlert("Meta em Santana")
        // awaitApp rather than await, since the alerts only arrive through the app's poll on the
        // looper clock.
        awaitApp { !gone("Meta em Santana") }
        composeRule.onNodeWithText("Comunicados da Direção de Prova").assertExists()
        val first = composeRule.onNodeWithText("Partida às 10h").fetchSemanticsNode().boundsInRoot.top
        // Comparing top edges checks order: the alert added first is drawn above the later one.
        assertTrue(first < composeRule.onNodeWithText("Meta em Santana").fetchSemanticsNode().boundsInRoot.top)
        assertEquals("Meta em Santana", radio.latestAlert.value)
        // latestAlert is still set 4800 ms later and null after 300 ms more, so it clears about 5
        // s after it was set.
        ShadowLooper.idleMainLooper(4800, TimeUnit.MILLISECONDS)
        assertEquals("Meta em Santana", radio.latestAlert.value)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertNull(radio.latestAlert.value)
    }

    @Test fun googleSignInConnectsAdminOnlyForAcceptedToken() {
        launch()
        tap("Administrador")
        // null answers as a cancelled sign-in; the second attempt sends a token the server refuses
        // with 403.
        host.answerGoogleSignIn(activity, null)
        tap("Administrador")
        host.answerGoogleSignIn(activity, "someone-else")
        // Waits until the refused request has reached the server and the app has ended the
        // attempt.
        awaitApp { "POST /api/admin/google-token" in server.requests && !radio.isConnecting.value }
        assertFalse(radio.isAdmin.value || radio.isConnected.value)
        assertNull(prefs.getString("savedAdminToken", null))

        // A listener who signs in leaves the listeners' room for the admin's.
        tap("Ligar")
        await("A OUVIR EM DIRETO")
        // Kept so its state can be checked after the switch to the admin room.
        val listenerRoom = room()!!
        tap("Administrador")
        host.answerGoogleSignIn(activity, "admin-id-token")
        await("SISTEMA LIGADO (MIC FECHADO)")
        assertEquals(Room.State.DISCONNECTED, listenerRoom.state)
        assertEquals(Room.State.CONNECTED, room()!!.state)
        listOf("Administrador", "MIC", "MICROFONE DESLIGADO").forEach { composeRule.onNodeWithText(it).assertExists() }
        // The saved expiry is 12 hours ahead, 43,200,000 ms, allowing up to 100 s spent since it
        // was written.
        assertTrue(prefs.getLong("savedAdminTokenExpiry", 0) - System.currentTimeMillis() in 43_100_000..43_200_000)
        // Two posts: the refused one and this accepted one; the cancelled attempt sent none.
        assertEquals(2, server.requests.count { it == "POST /api/admin/google-token" })
        assertTrue(prefs.contains("savedAdminToken"))
        // An admin connected with the mic closed shows no notification.
        assertNull(host.notification())
    }

    @Test fun micOpensThenClosesTheRoomMicrophone() {
        signInAsAdmin()
        tap("MIC")
        await("EMISSÃO EM DIRETO (MIC ABERTO)")
        assertTrue(room()!!.localParticipant.isMicrophoneEnabled)
        // The service notification appears only while the mic is open; closing it below removes
        // it.
        assertEquals("🔴 EM DIRETO (Microfone ABERTO)" to "Direção de Prova - Onda Exemplo", host.notification())

        tap("MIC")
        await("MICROFONE DESLIGADO")
        assertFalse(room()!!.localParticipant.isMicrophoneEnabled)
        assertNull(host.notification())
    }

    @Test fun enviarSendsTheDraftAndListsIt() {
        signInAsAdmin()
        // This first tap, with an empty draft, must send nothing: only one send-alert request is
        // counted after both taps.
        tap("Enviar")
        composeRule.onNode(hasSetTextAction()).performTextInput("Abastecimento no km 80")
        tap("Enviar")
        await("Abastecimento no km 80")
        assertEquals(1, server.requests.count { it == "POST /api/send-alert" })
        // The draft field is emptied after a send.
        assertEquals("", composeRule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test fun sairRemovesSessionAndLeavesRoom() {
        signInAsAdmin()
        tap("Sair")
        await("Ligar")
        composeRule.onNodeWithText("Administrador").assertExists()
        assertTrue(gone("Sair"))
        assertNull(room())
        // Sair also deletes the saved session, so the next launch opens the listener screen.
        assertFalse(prefs.contains("savedAdminToken"))
    }

    @Test fun previewsDraw() {
        launch()
        mapOf<String, @androidx.compose.runtime.Composable () -> Unit>(
            "Rádio Ciclismo Madeira" to { SplashScreenPreview() },
            "A OUVIR EM DIRETO" to { RadioUserConnectedPreview() },
            "EMISSÃO EM DIRETO (MIC ABERTO)" to { RadioAdminEmittingPreview() },
            "Ligar" to { RadioAdminDisconnectedPreview() },
        ).forEach { (text, preview) ->
            composeRule.runOnUiThread { activity.setContent(content = preview) }
            // Each preview replaces the activity's content and is identified by one text it draws,
            // checked right after it is set.
            composeRule.onNodeWithText(text).assertExists()
        }
    }
}
