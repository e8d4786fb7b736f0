/*
 * The sign-in screen: logo and theme toggle, the connection form bound to the view model, the
 * keep-logged-in switch, saved profiles, the trust prompt, the certificate reset and the biometric
 * unlock wait and offer.
 */
package com.prirerio.explorer

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Draws the sign-in screen straight from vm's properties. Every edit goes back through a setter or
 * vm call, and no state is kept in the composable itself, so the screen always shows what vm
 * holds.
 */
@Composable
internal fun SignInScreen(vm: ExplorerViewModel) {
    // The context is needed only to build the biometric prompt and to give it the main-thread
    // executor.
    val ctx = LocalContext.current
    // The trust dialog further down is outside this Surface, so it can appear over either the form
    // or the biometric wait.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The padding comes after verticalScroll, so it scrolls with the content. The scroll keeps
        // the form and any number of saved profiles reachable on a short screen.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The weighted spacer pushes the theme toggle to the far end of the header row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The trailing () calls the value that LoginLogoContent(vm) returns.
                // ThemeToggleIcon and FingerprintText are used the same way.
                LoginLogoContent(vm)()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { vm.toggleTheme() }) { ThemeToggleIcon(vm)() }
            }
            // While vm waits for biometric unlock, only the unlock and password buttons show and
            // the connection form is skipped.
            if (vm.awaitingBiometricUnlock) {
                Text("Unlock your saved session")
                // Each tap builds a new prompt. The Cancel button's handler does nothing. The
                // CancellationSignal is not kept, so nothing here can cancel the prompt. Only the
                // success callback is overridden, so a failure or error leaves the screen as it
                // is.
                Button(onClick = {
                    BiometricPrompt.Builder(ctx).setTitle("Unlock").setNegativeButton("Cancel", ctx.mainExecutor) { _, _ -> }
                        .build().authenticate(CancellationSignal(), ctx.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                                // This is the only path from a successful fingerprint or face
                                // check into vm.
                                vm.autoLoginFromVault()
                            }
                        })
                }) { Text("Unlock") }
                // Lets the user leave the biometric wait without authenticating.
                OutlinedButton(onClick = { vm.skipBiometricToPasswordLogin() }) { Text("Use password") }
                // return@Column leaves only the Column's content lambda, so the trust dialog after
                // the Surface is still composed during the wait.
                return@Column
            }
            // Protocol, server and username are plain single-line fields. Nothing here checks
            // their text before signIn runs.
            OutlinedTextField(vm.protocol, { vm.protocol = it }, label = { Text("Protocol") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(vm.serverInput, { vm.serverInput = it }, label = { Text("Server") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(vm.username, { vm.username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Only the display is masked and the password keyboard requested; vm.password holds
            // the plain text.
            OutlinedTextField(
                vm.password, { vm.password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // The Transfers tab has the same switch. Both read vm.keepLoggedIn and write through
            // updateKeepLoggedIn, so they always agree.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = vm.keepLoggedIn, onCheckedChange = { vm.updateKeepLoggedIn(it) })
                Text("Keep me logged in", modifier = Modifier.padding(start = 8.dp))
            }
            // Each message shows only when it is non-null, so the error (in the error colour) and
            // the status can both appear at once.
            vm.loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            vm.statusMessage?.let { Text(it) }
            // Reset trust is offered only while vm reports a certificate mismatch.
            if (vm.certMismatch) {
                OutlinedButton(onClick = { vm.resetServerCerts() }) { Text("Reset trust") }
            }
            // Disabling the button while connecting stops a second tap from starting another
            // sign-in. The label is swapped for an 18 dp spinner.
            Button(onClick = { vm.signIn() }, enabled = !vm.connecting, modifier = Modifier.fillMaxWidth()) {
                if (vm.connecting) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Sign In")
            }
            // Profiles are removed by their list position at composition time. A profile with an
            // empty label shows username@server, so user me on server host reads "me@host".
            vm.savedProfiles.forEachIndexed { index, p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { vm.applyProfile(p) }, modifier = Modifier.weight(1f)) {
                        Text(p.label.ifEmpty { "${p.username}@${p.server}" })
                    }
                    IconButton(onClick = { vm.removeProfile(index) }) { Icon(Icons.Default.Delete, "Remove profile") }
                }
            }
        }
    }
    // The dialog is composed whenever vm.trustPrompt is non-null. A tap outside and the Cancel
    // button both call dismissTrustPrompt, and only Trust calls confirmTrustAndEnroll.
    vm.trustPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = { vm.dismissTrustPrompt() },
            title = { Text("Trust this server?") },
            text = { Column { Text(prompt.displayAddr); FingerprintText(prompt)() } },
            confirmButton = { TextButton(onClick = { vm.confirmTrustAndEnroll() }) { Text("Trust") } },
            dismissButton = { TextButton(onClick = { vm.dismissTrustPrompt() }) { Text("Cancel") } }
        )
    }
}
