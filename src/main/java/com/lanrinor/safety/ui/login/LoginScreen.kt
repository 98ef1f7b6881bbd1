/*
 * Collects a name and a phone number and signs the employee in through CloudAuth, calling
 * onLoggedIn only when the result reports success. Both fields are plain local state. The button
 * launches the login in the composable's coroutine scope and uses a loading flag to disable itself
 * and change its label while the call runs.
 */
package com.lanrinor.safety.ui.login

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.cloud.CloudAuth
import kotlinx.coroutines.launch

/** 员工登录：姓名 + 手机号 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // True only while loginEmployee is running; it keeps the button disabled against repeated
    // taps.
    var loading by remember { mutableStateOf(false) }

    Scaffold { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text("员工登录", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("姓名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            // The phone keyboard only changes the input method. The field still accepts any text,
            // and nothing here checks its format.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    scope.launch {
                        loading = true
                        // Name and phone are sent exactly as typed, with no trimming or empty
                        // check on this screen.
                        val result = CloudAuth.loginEmployee(context, name, phone)
                        // Cleared before the branch, so the button is enabled again after a
                        // failure; after a success, navigation follows.
                        loading = false
                        if (result.success) {
                            onLoggedIn()
                        } else {
                            // A failure without an error message falls back to the generic
                            // login-failure text.
                            Toast.makeText(context, result.error ?: "登录失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (loading) "登录中..." else "登录")
            }
        }
    }
}
