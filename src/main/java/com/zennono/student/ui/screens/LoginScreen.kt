/*
 * Shows the log-in form and hands its values to AppViewModel. The server URL lives in the view
 * model's serverUrlField flow, while e-mail and password are local saveable state. Every edit to
 * any of the three fields first clears the view model's error, so a stale message vanishes as soon
 * as the user types. The button passes only e-mail and password to vm.login; the URL is not among
 * its arguments. The screen keeps no validation or loading state of its own.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zennono.student.ui.AppViewModel
import com.zennono.student.ui.theme.ScreenBackground

/** Log-in: the server's URL, e-mail and password; the server's message shows under them. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // The URL field is controlled by the view model: typing calls updateServerUrlField, and the
    // value shown comes back through this flow.
    val serverUrl by vm.serverUrlField.collectAsState()
    val error by vm.error.collectAsState()
    // rememberSaveable keeps both values in saved instance state, so they survive rotation and
    // recreation. That includes the password.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Scrollable, so the fields and the button stay reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WeekScheduleHeaderCard(title = "تسجيل الدخول", subtitle = "بوابة الطالب", icon = Icons.Outlined.School)
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { vm.updateServerUrlField(it); vm.clearError() },
            label = { Text("عنوان الخادم") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; vm.clearError() },
            label = { Text("البريد الإلكتروني") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; vm.clearError() },
            label = { Text("كلمة المرور") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while the view model holds a non-null error. The tests expect both the
        // server's rejection message and URL parse errors to appear here.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Sends the fields exactly as typed; there is no trimming or empty check here.
        Button(onClick = { vm.login(email, password) }, modifier = Modifier.fillMaxWidth()) {
            Text("دخول")
        }
    }
}
