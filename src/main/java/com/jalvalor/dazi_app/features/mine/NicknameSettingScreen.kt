/*
 * Shows an editable nickname field seeded from the stored user info, with a save button that
 * checks the input and then submits it. The field's text and an optional error message live in
 * remembered Compose state. Saving rejects blank input locally. Otherwise it launches a coroutine
 * that sends the nickname, shows a success toast, then refreshes the stored user info.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.launch

@Composable
fun NicknameSettingScreen() {
    // Seeded only on first composition, so later changes to the stored nickname don't overwrite
    // what the user has typed.
    var nickname by remember { mutableStateOf(UserStore.userInfo.nickname) }
    var error by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar(title = "账号设置", onBack = { AppRouter.pop() })

        // weight(1f) gives the form the leftover height, which keeps the save button at the
        // bottom.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // 用户名输入
            MineFormInputRow(
                label = "用户名",
                value = nickname,
                onValueChange = { nickname = it },
                placeholder = "请输入用户名",
                maxLength = 15
            )
            // The !! below relies on this check of the same state read during this composition.
            if (error != null) {
                Text(
                    text = error!!,
                    color = hexColor("#EF4444"),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 4.dp)
                )
            }
        }

        // 保存按钮
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            MineSaveButton(onClick = {
                if (nickname.trim().isEmpty()) {
                    error = "请填写用户名"
                    return@MineSaveButton
                }
                error = null
                coroutineScope.launch {
                    // A failure shows its message below the field, and nothing is refreshed.
                    try {
                        UserService.updateUserInfo(nickname)
                        ToastCenter.success("修改成功")
                        // Reached only if the update returned without throwing; if this refresh
                        // throws, the toast has already shown and the message still appears under
                        // the field.
                        UserStore.refreshUserInfo()
                    } catch (e: Exception) { error = e.message }
                }
            })
            // An empty spacer that reserves the bottom margin plus the system navigation bar inset
            // below the button.
            Box(Modifier.padding(bottom = 32.dp).navigationBarsPadding())
        }
    }
}
