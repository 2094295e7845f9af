/*
 * Shows a form for setting the user's phone number, checks the number locally, and sends it to the
 * server. Input is reduced to digits and capped at 11 characters before it is stored in state.
 * save() checks the stored text and shows any problem under the field. A valid number goes to
 * UserService inside a coroutine with a loading toast. On success it refreshes the cached user,
 * waits, then pops the screen.
 */
package com.jalvalor.dazi_app.features.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.net.ApiException
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhoneSettingScreen() {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val phoneError = remember { mutableStateOf<String?>(null) }
    // remember keeps one compiled Regex across recompositions. For example, "13812345678" matches,
    // but "12812345678" fails because the second digit must be 3–9.
    val phoneRegex = remember { Regex("^1[3-9]\\d{9}$") }

    fun save() {
        // An empty field sets only the inline error and shows no toast, unlike the pattern failure
        // below.
        if (phone.value.isEmpty()) {
            phoneError.value = "请填写手机号"
            return
        }
        if (!phoneRegex.matches(phone.value)) {
            phoneError.value = "请输入正确的手机号"
            ToastCenter.show("请输入正确的手机号")
            return
        }
        // Clearing the error here removes a stale message left by an earlier attempt.
        phoneError.value = null
        scope.launch {
            ToastCenter.showLoading("保存中...")
            try {
                UserService.updateUserInfo(phone = phone.value)
                ToastCenter.hideLoading()
                ToastCenter.success("设置成功")
                // A failed refresh does not undo the successful save
                try { UserStore.refreshUserInfo() } catch (_: Exception) {}
                // The screen stays up for 1500 ms after the success toast before popping back.
                delay(1500)
                AppRouter.pop()
            } catch (e: ApiException) {
                ToastCenter.hideLoading()
            } catch (e: Exception) {
                ToastCenter.hideLoading()
                ToastCenter.show(e.message ?: "设置失败，请重试", durationMillis = 5000L)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar(title = "设置手机号", onBack = { AppRouter.pop() })

        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            MineFormInputRow(
                label = "手机号",
                value = phone.value,
                onValueChange = { phone.value = it.filter { c -> c.isDigit() } },
                placeholder = "请输入手机号",
                maxLength = 11,
                keyboardType = KeyboardType.Number
            )

            if (phoneError.value != null) {
                Text(phoneError.value!!, color = hexColor("#EF4444"), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp).padding(top = 4.dp))
            }

            Text("设置手机号后，可用于登录打字鸭app和官网", color = DZ.text03, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 16.dp))
        }

        // The save button sits outside the scrolling column, so it stays pinned at the bottom. The
        // Box below it adds 32 dp plus the navigation bar inset.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            MineSaveButton(onClick = { save() })
            Box(modifier = Modifier.padding(bottom = 32.dp).navigationBarsPadding())
        }
    }
}
