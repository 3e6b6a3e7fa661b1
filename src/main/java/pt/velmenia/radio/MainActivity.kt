/*
 * Runs a single-screen Compose radio client. The activity shows a timed splash, then a main screen
 * backed by a RadioManager view model. RadioMainUI collects the manager's state flows (connected,
 * connecting, admin, muted, alert history) and passes them to RadioMainContent as plain values and
 * callbacks. RadioMainContent only renders that state and forwards clicks, so the previews can
 * drive it with fixed values and empty lambdas. Admin login goes through a Google sign-in activity
 * result, and only a non-null token is handed to the manager.
 */
package pt.velmenia.radio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MaterialTheme wraps the whole tree so every MaterialTheme.colorScheme lookup in the
        // composables below resolves against it.
        setContent { MaterialTheme { MainAppScreen() } }
    }
}

@Composable
fun MainAppScreen(radio: RadioManager = viewModel()) {
    val context = LocalContext.current
    // remember keeps the flag across recompositions only. If the activity is recreated, the flag
    // starts at true again and the effect below runs anew.
    var isSplashScreenActive by remember { mutableStateOf(true) }

    // Keyed on Unit, the effect runs once each time this composable enters composition. The 2000
    // ms delay starts only after checkExistingAdminSession returns, so the splash lasts at least
    // two seconds.
    LaunchedEffect(Unit) {
        radio.checkExistingAdminSession(context)
        delay(2000)
        isSplashScreenActive = false
    }

    // Switching screens depends only on this local flag, and the main UI receives the same radio
    // instance that ran the session check.
    if (isSplashScreenActive) {
        SplashScreenContent()
    } else {
        RadioMainUI(radio)
    }
}

@Composable
fun SplashScreenContent() {
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Radio, null, modifier = Modifier.size(100.dp), tint = Color.Red)
            Spacer(Modifier.height(16.dp))
            Text("Rádio Ciclismo Madeira", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun RadioMainUI(radio: RadioManager) {
    val context = LocalContext.current
    // Each collectAsState subscribes to one flow, and any emission recomposes this function, which
    // passes the new values down to RadioMainContent.
    val isConnected by radio.isConnected.collectAsState()
    val isConnecting by radio.isConnecting.collectAsState()
    val isAdmin by radio.isAdmin.collectAsState()
    val isMuted by radio.isMicrophoneMuted.collectAsState()
    val alertHistory by radio.alertHistory.collectAsState()
    // Remembering the helper keeps one instance for both the sign-in intent and the result
    // parsing.
    val googleAuthHelper = remember { GoogleAuthHelper(context) }
    // The launcher is registered during composition, as the Activity Result API requires. If the
    // result yields a null token, for example when sign-in is cancelled or fails, nothing is sent
    // to the manager.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val token = googleAuthHelper.handleSignInResult(result.data)
        if (token != null) radio.connectAsAdminWithGoogleToken(context, token)
    }

    // Every callback captures the composition's context, because the manager's connection and
    // admin methods take it as a parameter. Sending an alert does not.
    RadioMainContent(
        isConnected = isConnected,
        isConnecting = isConnecting,
        isAdmin = isAdmin,
        isMuted = isMuted,
        alertHistory = alertHistory,
        onDisconnect = { radio.disconnect(context) },
        onLogoutAdmin = { radio.logoutAdmin(context) },
        onToggleMicrophone = { radio.toggleMicrophone(context) },
        onConnectAsListener = { radio.connectAsListener(context) },
        onGoogleLogin = { googleLauncher.launch(googleAuthHelper.getSignInIntent()) },
        onSendAlert = { radio.sendAlertMessage(it) }
    )
}

@Composable
fun RadioMainContent(
    isConnected: Boolean,
    isConnecting: Boolean,
    isAdmin: Boolean,
    isMuted: Boolean,
    alertHistory: List<AlertItem>,
    onDisconnect: () -> Unit,
    onLogoutAdmin: () -> Unit,
    onToggleMicrophone: () -> Unit,
    onConnectAsListener: () -> Unit,
    onGoogleLogin: () -> Unit,
    onSendAlert: (String) -> Unit
) {
    // The draft alert text lives only in this composable, survives recomposition and is reset to
    // empty after each send.
    var alertText by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { if (isAdmin) Text("Administrador") },
                actions = {
                    if (isAdmin) {
                        IconButton(onClick = onLogoutAdmin) { Text("Sair") }
                    } else if (isConnected) {
                        IconButton(onClick = onDisconnect) { Text("Desligar") }
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (isConnected) {
                Row(modifier = Modifier.background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(20.dp)).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Box(Modifier.size(10.dp).background(Color.Red, CircleShape))
                    Spacer(Modifier.width(8.dp))
                    // The badge text is chosen from two flags. For example, admin with mute on
                    // gives "SISTEMA LIGADO (MIC FECHADO)", while any non-admin gets "A OUVIR EM
                    // DIRETO" whatever isMuted holds.
                    Text(text = if (isAdmin) { if (isMuted) "SISTEMA LIGADO (MIC FECHADO)" else "EMISSÃO EM DIRETO (MIC ABERTO)" } else "A OUVIR EM DIRETO", color = Color.Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(24.dp))
            // A connected admin gets the mic toggle. A disconnected admin connects through the
            // same onConnectAsListener callback that listeners use, and only this button reads
            // isConnecting to show "A ligar...".
            if (isAdmin) {
                if (isConnected) {
                    IconButton(onClick = onToggleMicrophone, modifier = Modifier.size(80.dp)) { Text("MIC") }
                    Text(text = if (isMuted) "MICROFONE DESLIGADO" else "EMISSÃO EM DIRETO", color = if (isMuted) Color.Gray else Color.Red, fontWeight = FontWeight.Bold)
                } else {
                    Button(onClick = onConnectAsListener, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))) { Text(if (isConnecting) "A ligar..." else "Ligar") }
                }
            } else {
                // One button serves as both connect and disconnect for listeners: connected calls
                // onDisconnect, otherwise onConnectAsListener. The label and the colour follow the
                // same flag.
                Button(onClick = { if (isConnected) onDisconnect() else onConnectAsListener() }, colors = ButtonDefaults.buttonColors(containerColor = if (isConnected) Color.Gray else Color.Blue)) { Text(if (isConnected) "Desligar" else "Ligar") }
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onGoogleLogin) { Text("Administrador") }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            if (isAdmin) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // weight(1f) comes from RowScope and gives the field all the width the send
                    // button leaves free.
                    OutlinedTextField(value = alertText, onValueChange = { alertText = it }, modifier = Modifier.weight(1f), placeholder = { Text("Escrever comunicado") })
                    Spacer(Modifier.width(8.dp))
                    // The send check only tests for length zero, so a whitespace-only text is
                    // still sent. The field is cleared right after the callback so the same text
                    // is not sent twice by accident.
                    Button(onClick = { if (alertText.isNotEmpty()) { onSendAlert(alertText); alertText = "" } }) { Text("Enviar") }
                }
            }
            // The heading and list appear only when there is at least one alert. Each item is
            // shown through its toString, one Text per entry.
            if (alertHistory.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("Comunicados da Direção de Prova", color = Color.Red, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyColumn { items(alertHistory) { alert -> Text(alert.toString()) } }
            }
        }
    }
}

/**
 * Fixes the splash at 320 by 640 dp so the centred icon and title can be checked at a small phone
 * size.
 */
@Preview(showBackground = true, widthDp = 320, heightDp = 640)
@Composable
fun SplashScreenPreview() {
    MaterialTheme {
        SplashScreenContent()
    }
}

/**
 * Covers a connected listener: the badge reads "A OUVIR EM DIRETO", the main button is grey
 * "Desligar" and the admin link is shown.
 */
@Preview(showBackground = true, name = "User Connected State")
@Composable
fun RadioUserConnectedPreview() {
    MaterialTheme {
        RadioMainContent(
            isConnected = true,
            isConnecting = false,
            isAdmin = false,
            isMuted = false,
            alertHistory = listOf(),
            onDisconnect = {},
            onLogoutAdmin = {},
            onToggleMicrophone = {},
            onConnectAsListener = {},
            onGoogleLogin = {},
            onSendAlert = {}
        )
    }
}

/**
 * Covers a connected, unmuted admin: the top bar shows "Sair", the MIC button and red "EMISSÃO EM
 * DIRETO" appear, and the alert field is shown.
 */
@Preview(showBackground = true, name = "Admin Mic Emitting Active")
@Composable
fun RadioAdminEmittingPreview() {
    MaterialTheme {
        RadioMainContent(
            isConnected = true,
            isConnecting = false,
            isAdmin = true,
            isMuted = false,
            alertHistory = listOf(),
            onDisconnect = {},
            onLogoutAdmin = {},
            onToggleMicrophone = {},
            onConnectAsListener = {},
            onGoogleLogin = {},
            onSendAlert = {}
        )
    }
}

/**
 * Covers a disconnected admin: there is no badge, the orange "Ligar" button appears because
 * isConnecting is false, and the alert field still shows since it depends only on isAdmin.
 */
@Preview(showBackground = true, name = "Admin Disconnected")
@Composable
fun RadioAdminDisconnectedPreview() {
    MaterialTheme {
        RadioMainContent(
            isConnected = false,
            isConnecting = false,
            isAdmin = true,
            isMuted = false,
            alertHistory = listOf(),
            onDisconnect = {},
            onLogoutAdmin = {},
            onToggleMicrophone = {},
            onConnectAsListener = {},
            onGoogleLogin = {},
            onSendAlert = {}
        )
    }
}
