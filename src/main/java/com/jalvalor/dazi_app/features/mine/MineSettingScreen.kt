/*
 * Builds the account settings screen, where the user changes the avatar and nickname, sees the
 * account ID, sets a phone number, binds or unbinds WechatAuth, deletes the account and logs out.
 * Entering composition refreshes the user info and fetches the identity profile in parallel. The
 * result fills the local `identity` state, which decides the WeChat row and whether account
 * deletion asks for a password. Row taps set Boolean state flags that show dialogs or popups.
 * Their confirm buttons call the private helpers at the bottom, which launch coroutines on the
 * screen's scope, show loading toasts and refresh `identity` through a callback.
 */
package com.jalvalor.dazi_app.features.mine

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.net.ApiException
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import com.jalvalor.dazi_app.features.login.WechatAuth
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun MineSettingScreen() {
    // Every network helper below launches on this scope, so work still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Stays null until `load` returns a profile, and stays null if that call fails; both checks
    // below compare with `== true`, so null reads as "not bound" and "no password".
    var identity by remember { mutableStateOf<UserService.IdentityProfile?>(null) }
    var permissionModalShown by remember { mutableStateOf(false) }
    var unbindConfirmShown by remember { mutableStateOf(false) }
    var logoutConfirmShown by remember { mutableStateOf(false) }
    // The deletion flow uses these four values: the phrase popup, its typed text, then an optional
    // password popup and its typed password.
    var deletePopupShown by remember { mutableStateOf(false) }
    var deleteInputValue by remember { mutableStateOf("") }
    var passwordPopupShown by remember { mutableStateOf(false) }
    var deletePasswordValue by remember { mutableStateOf("") }

    // 拉取用户信息和身份信息
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        load { identity = it }
    }

    // 图片选择器
    val pickImageLauncher =
        rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
            if (uri != null) {
                // uploadAvatar starts its own coroutine, so this runCatching only covers decoding
                // and compressing. A failure there shows the upload's failure toast, with no upload.
                scope.launch {
                    // The JPEG is compressed at quality 80 on the 0–100 scale; the image is
                    // re-encoded no matter what format was picked.
                    runCatching {
                        val source = ImageDecoder.createSource(context.contentResolver, uri)
                        val bitmap = ImageDecoder.decodeBitmap(source)
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                        // The same composition scope is passed on, so the upload coroutine is
                        // cancelled along with the screen.
                        uploadAvatar(scope, baos.toByteArray())
                    }.onFailure {
                        com.jalvalor.dazi_app.core.ui.ToastCenter.show(
                            "上传头像失败: ${it.message ?: ""}",
                            com.jalvalor.dazi_app.core.ui.ToastCenter.Icon.ERROR,
                        )
                    }
                }
            }
        }

    // ==================== UI ====================
    Box(
        modifier = Modifier.fillMaxSize().background(DZ.bg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            DZNavBar(
                title = "账号设置",
                onBack = { mineBackToTabRoot() },
            )

            // weight(1f) gives the scrolling content only the height left over after the nav bar
            // and logout button, which keeps the logout button fixed at the bottom.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            ) {
                // Settings card
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp),
                ) {
                    // 头像行
                    Row(
                        modifier = Modifier.fillMaxWidth().clickableNoRipple {
                            // This key must match the one written by the permission dialog's
                            // confirm button, or the dialog would show on every tap.
                            onSelectImage("CAMERA_PERMISSION_CONFIRMED", pickImageLauncher, { permissionModalShown = it })
                        }.padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "我的头像",
                            fontSize = 16.sp,
                            color = hexColor("#374151"),
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Reads the avatar from UserStore, so the image changes only after
                        // `uploadAvatar` refreshes the stored user info.
                        AsyncImage(
                            model = UserStore.userInfo.avatar,
                            contentDescription = null,
                            modifier =
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                        MineChevron()
                    }
                    MineRowDivider()

                    // 昵称行
                    SettingRow(
                        title = "昵称",
                        value = UserStore.slicedNickname,
                        showChevron = true,
                        onClick = { AppRouter.push(AppRoute.NicknameSetting) },
                    )

                    MineRowDivider()

                    // 账号ID
                    SettingRow(
                        title = "账号ID",
                        value = UserStore.userInfo.userId.toString(),
                    )

                    MineRowDivider()

                    // 手机号
                    run {
                        val phone = UserStore.userInfo.phone
                        // An empty phone shows the placeholder text, a chevron and a tap target
                        // that opens phone setup; a non-empty phone passes null for onClick, so
                        // the row does nothing on tap.
                        val phoneDisplay = if (phone.isEmpty()) "未设置" else phone
                        SettingRow(
                            title = "手机号",
                            value = phoneDisplay,
                            showChevron = phone.isEmpty(),
                            onClick = if (phone.isEmpty()) {
                                { AppRouter.push(AppRoute.PhoneSetting) }
                            } else null,
                        )
                    }

                    MineRowDivider()

                    // 绑定微信
                    run {
                        // Before `load` finishes, `identity` is null, so the row shows the unbound
                        // state and a tap starts binding.
                        val bound = identity?.wechat == true
                        SettingRow(
                            title = "绑定微信",
                            value = if (bound) "解绑" else "未绑定",
                            valueColor = hexColor(if (bound) "#f97316" else "#6B7280"),
                            showChevron = !bound,
                            onClick = {
                                if (bound) {
                                    // Unbinding goes through a confirmation dialog first; binding
                                    // starts at once.
                                    unbindConfirmShown = true
                                } else {
                                    bindWechat(scope) { identity = it }
                                }
                            },
                        )
                    }

                    MineRowDivider()

                    // 注销账号
                    SettingRow(
                        title = "注销账号",
                        titleColor = hexColor("#EF4444"),
                        showChevron = true,
                        onClick = {
                            deletePopupShown = true
                        },
                    )
                }

                Text(
                    text = "用户名、账号ID、手机号均可用于登录打字鸭网和小程序，网站和小程序可同时登录，但练习数据不互通",
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp),
                    color = DZ.text03,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )

                // Extra blank space at the end of the scrolling content.
                Spacer(modifier = Modifier.height(112.dp))
            }

            // Logout button
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .background(DZ.bg)
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp),
            ) {
                Box(
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickableNoRipple { logoutConfirmShown = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "退出登录",
                        color = DZ.text03,
                        fontSize = 16.sp,
                    )
                }
                // An empty Box with navigationBarsPadding takes up the height of the navigation
                // bar inset, so the logout button sits above the system bar.
                Box(modifier = Modifier.navigationBarsPadding())
            }
        }

        // ==================== Delete Account Confirm ====================
        if (deletePopupShown) {
            // Both the placeholder text and the enable check use this same phrase, so they stay in
            // step.
            val deleteConfirmPhrase = "我确认注销账号"
            MineCenterPopup {
                Text("注销账号", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = DZ.text01)
                Text(
                    "注销后您的所有练习记录、购买记录都将消失，并且无法找回。如确认注销，请在下方输入框中输入“$deleteConfirmPhrase”",
                    modifier = Modifier.padding(top = 12.dp),
                    color = DZ.text03,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(20.dp))
                MinePopupTextField(
                    value = deleteInputValue,
                    onValueChange = { deleteInputValue = it },
                    placeholder = "请输入：$deleteConfirmPhrase",
                )
                Spacer(modifier = Modifier.height(24.dp))
                // Enabled only when the trimmed input equals the phrase exactly; the phrase with
                // spaces typed before or after it still passes, while any other change to the text
                // fails.
                MinePopupButton(
                    text = "确认注销",
                    primary = true,
                    disabled = deleteInputValue.trim() != deleteConfirmPhrase,
                    onClick = {
                        if (deleteInputValue.trim() != deleteConfirmPhrase) {
                            com.jalvalor.dazi_app.core.ui.ToastCenter.show("请输入“我确认注销账号”")
                            return@MinePopupButton
                        }
                        deletePopupShown = false
                        deleteInputValue = ""
                        if (identity?.password == true) {
                            passwordPopupShown = true
                        } else {
                            executeDeleteAccount(scope, null)
                        }
                    },
                )
                Spacer(modifier = Modifier.height(16.dp))
                MinePopupButton(
                    text = "取消",
                    primary = false,
                    onClick = {
                        deletePopupShown = false
                        deleteInputValue = ""
                    },
                )
            }
        } else if (passwordPopupShown) {
            // ==================== Password Verify Popup ====================
            MineCenterPopup {
                Text("注销账号验证", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = DZ.text01)
                Text(
                    "请输入当前账号密码完成注销",
                    modifier = Modifier.padding(top = 12.dp),
                    color = DZ.text03,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(20.dp))
                // Input is masked and limited to 20 characters.
                MinePopupTextField(
                    value = deletePasswordValue,
                    onValueChange = { deletePasswordValue = it },
                    placeholder = "请输入密码",
                    isPassword = true,
                    maxLength = 20,
                )
                Spacer(modifier = Modifier.height(24.dp))
                MinePopupButton(
                    text = "确认注销",
                    primary = true,
                    onClick = {
                        if (deletePasswordValue.isEmpty()) {
                            com.jalvalor.dazi_app.core.ui.ToastCenter.show("请输入密码")
                            return@MinePopupButton
                        }
                        val pwd = deletePasswordValue
                        passwordPopupShown = false
                        deletePasswordValue = ""
                        executeDeleteAccount(scope, pwd)
                    },
                )
                Spacer(modifier = Modifier.height(16.dp))
                MinePopupButton(
                    text = "取消",
                    primary = false,
                    onClick = {
                        passwordPopupShown = false
                        deletePasswordValue = ""
                    },
                )
            }
        }
    }

    // ==================== Permission Modal ====================
    if (permissionModalShown) {
        // Confirming saves the consent flag and opens the picker directly, so later taps on the
        // avatar row skip this dialog.
        AlertDialog(
            onDismissRequest = { permissionModalShown = false },
            confirmButton = {
                TextButton(onClick = {
                    UserStore.prefs.edit().putBoolean("CAMERA_PERMISSION_CONFIRMED", true).apply()
                    permissionModalShown = false
                    pickImageLauncher.launch(androidx.activity.result.PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                }) { Text("我已知晓") }
            },
            dismissButton = {
                TextButton(onClick = { permissionModalShown = false }) { Text("取消") }
            },
            title = { Text("选择头像") },
            text = { Text("需要您的同意，才能选择头像", fontSize = 14.sp) },
        )
    }

    // ==================== Unbind Confirm ====================
    if (unbindConfirmShown) {
        AlertDialog(
            onDismissRequest = { unbindConfirmShown = false },
            confirmButton = {
                TextButton(onClick = {
                    unbindConfirmShown = false
                    unbindWechat(scope) { identity = it }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { unbindConfirmShown = false }) { Text("取消") }
            },
            title = { Text("解绑微信") },
            text = { Text("确定要解绑当前微信吗？", fontSize = 14.sp) },
        )
    }

    // ==================== Logout Confirm ====================
    if (logoutConfirmShown) {
        // Logging out only relaunches to the login screen; no service call is made here.
        AlertDialog(
            onDismissRequest = { logoutConfirmShown = false },
            confirmButton = {
                TextButton(onClick = {
                    logoutConfirmShown = false
                    mineRelaunchToLogin()
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { logoutConfirmShown = false }) { Text("取消") }
            },
            title = { Text("退出登录") },
            text = { Text("确定要退出登录吗？", fontSize = 14.sp) },
        )
    }
}

/**
 * Shows a loading toast, uploads the bytes for the current user ID, then saves the returned URL as
 * the avatar. Any exception from the upload or the save hides the loader and shows a failure
 * toast.
 */
internal fun uploadAvatar(scope: kotlinx.coroutines.CoroutineScope, imageBytes: ByteArray) {
    scope.launch {
        com.jalvalor.dazi_app.core.ui.ToastCenter.showLoading("上传中...")
        try {
            val url = MineAvatarUploader.upload(imageBytes, UserStore.userInfo.userId)
            // The URL is saved on the profile before the success toast, so the toast means the
            // server has taken the new avatar.
            UserService.updateUserInfo(avatar = url)
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.success("设置头像成功")
            // Refreshing runs after the success toast. A failure here is caught on its own, so it
            // does not show the upload failure message after a success. In that case the displayed
            // avatar stays stale until the next refresh.
            try {
                UserStore.refreshUserInfo()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.show(
                "上传头像失败: ${e.message ?: ""}",
                com.jalvalor.dazi_app.core.ui.ToastCenter.Icon.ERROR,
            )
        }
    }
}

// ==================== Setting Row ====================

@Composable
private fun SettingRow(
    title: String,
    titleColor: Color = hexColor("#374151"),
    value: String? = null,
    valueColor: Color = hexColor("#6B7280"),
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is non-null, so rows without a handler do
    // not react to taps.
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 16.sp, color = titleColor)
        Spacer(modifier = Modifier.weight(1f))
        // A null value draws no right-side text, as in the delete row, where only the title and
        // chevron appear.
        if (value != null) {
            Text(value, fontSize = 16.sp, color = valueColor)
        }
        if (showChevron) {
            MineChevron()
        }
    }
}

// ==================== Helper Functions ====================

// 并行刷新用户信息和身份信息
private suspend fun load(
    onIdentityUpdated: (UserService.IdentityProfile?) -> Unit,
) = coroutineScope {
    // coroutineScope makes `load` return only after both children finish. Each child is wrapped in
    // runCatching, so a failure in one does not cancel the other. When the identity call fails,
    // the callback is never invoked and `identity` keeps its old value.
    launch { runCatching { UserStore.refreshUserInfo() } }
    launch { runCatching { onIdentityUpdated(UserService.identityProfile()) } }
}

private fun bindWechat(
    scope: kotlinx.coroutines.CoroutineScope,
    onIdentityUpdated: (UserService.IdentityProfile?) -> Unit,
) {
    scope.launch {
        // If authorization throws, the exception message (or a default) is shown for 5000 ms, and
        // the launch returns before any loading toast appears.
        val code =
            try {
                WechatAuth.authorize()
            } catch (e: Exception) {
                com.jalvalor.dazi_app.core.ui.ToastCenter.show(e.message ?: "微信授权失败，请重试", null, 5000L)
                return@launch
            }
        com.jalvalor.dazi_app.core.ui.ToastCenter.showLoading("绑定中...")
        try {
            // The code returned by authorization is sent to the server to bind the account.
            UserService.bindWechat(code)
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.show("微信绑定成功")
            // Reloads both user info and identity after a successful bind, so the row switches to
            // its bound state.
            load(onIdentityUpdated)
        } catch (e: ApiException) {
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
        } catch (e: Exception) {
            // Any other exception shows its own message, or a default text, for 5000 ms.
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.show(e.message ?: "绑定微信失败", null, 5000L)
        }
    }
}

private fun unbindWechat(
    scope: kotlinx.coroutines.CoroutineScope,
    onIdentityUpdated: (UserService.IdentityProfile?) -> Unit,
) {
    scope.launch {
        com.jalvalor.dazi_app.core.ui.ToastCenter.showLoading("解绑中...")
        try {
            // Unbinding needs no code from WechatAuth, unlike binding.
            UserService.unbindWechat()
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.show("微信解绑成功")
            // Reloading the identity makes the row go back to the unbound state with a chevron.
            load(onIdentityUpdated)
        } catch (e: ApiException) {
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
        } catch (e: Exception) {
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            // Unlike bindWechat, this branch always shows a fixed message rather than the
            // exception text.
            com.jalvalor.dazi_app.core.ui.ToastCenter.show("解绑微信失败", null, 5000L)
        }
    }
}

private fun executeDeleteAccount(
    scope: kotlinx.coroutines.CoroutineScope,
    password: String?,
) {
    scope.launch {
        com.jalvalor.dazi_app.core.ui.ToastCenter.showLoading("注销中...")
        try {
            // `password` is null when the deletion popup flow skipped the password step.
            UserService.deleteAccount(password = password)
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.success("账号已注销")
            // The relaunch happens only after the server call succeeds. On failure the user stays
            // on this screen.
            mineRelaunchToLogin()
        } catch (e: ApiException) {
            // As in the WeChat helpers, an ApiException here only hides the loader.
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
        } catch (e: Exception) {
            com.jalvalor.dazi_app.core.ui.ToastCenter.hideLoading()
            com.jalvalor.dazi_app.core.ui.ToastCenter.show("注销失败，请重试", null, 5000L)
        }
    }
}

private fun onSelectImage(
    storageKey: String,
    pickImageLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
    setPermissionModalShown: (Boolean) -> Unit,
) {
    // getBoolean defaults to false, so the first tap before any consent shows the permission
    // dialog instead of the picker.
    if (UserStore.prefs.getBoolean(storageKey, false)) {
        launchImagePicker(pickImageLauncher)
    } else {
        setPermissionModalShown(true)
    }
}

private fun launchImagePicker(
    pickImageLauncher: androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>,
) {
    // The request limits the picker to images, matching the request the permission dialog makes.
    pickImageLauncher.launch(
        androidx.activity.result.PickVisualMediaRequest(PickVisualMedia.ImageOnly),
    )
}
