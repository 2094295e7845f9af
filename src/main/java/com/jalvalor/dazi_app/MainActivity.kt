/*
 * Hosts the app's single activity and its Compose root, which shows the UI in stages: the privacy
 * consent screen until consent is given, then a launch animation, then the main tab view with
 * login, practice and toast layers stacked by z-index. The user session is restored only after
 * consent, either at startup or in the consent callback. Screen orientation follows whether a
 * practice session is open, and hardware keys go to HardwareKeyBus before default handling.
 */
package com.jalvalor.dazi_app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex

import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.RootTabView
import com.jalvalor.dazi_app.core.session.PrivacyConsent
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.HardwareKeyBus
import com.jalvalor.dazi_app.core.ui.ToastHost
import com.jalvalor.dazi_app.features.launch.LaunchAnimation
import com.jalvalor.dazi_app.features.launch.PrivacyConsentScreen
import com.jalvalor.dazi_app.features.login.LoginScreen
import com.jalvalor.dazi_app.features.practice.PracticeScreen

/**
 * App 根：隐私同意 → 启动动画 → 主导航（登录、练习、Toast 叠层）。
 */
@Composable
private fun JalvalorRoot() {
    // The safe cast yields null if the context is not a ComponentActivity, and the orientation
    // change below is then skipped.
    val activity = LocalContext.current as? ComponentActivity

    // 隐私同意门禁：未同意前只显示同意页。
    if (!PrivacyConsent.accepted) {
        PrivacyConsentScreen(
            onAccepted = {
                PrivacyConsent.accept()
                // 同意后恢复用户会话。
                UserStore.restore()
            },
        )
        // Returning here means the orientation effect and launch animation below only start once
        // consent reads true.
        return
    }

    // 练习全屏期间放开屏幕旋转（跟随用户设置）；返回后恢复竖屏。
    LaunchedEffect(AppRouter.practiceSession) {
        // Because the effect is keyed on practiceSession, it runs again each time that value
        // changes.
        activity?.requestedOrientation =
            if (AppRouter.practiceSession != null) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // Remembered per composition, so a recreated activity that calls setContent again plays the
    // animation again.
    var showLaunch by remember { mutableStateOf(true) }
    if (showLaunch) {
        LaunchAnimation(onFinish = { showLaunch = false })
        return
    }

    Box(Modifier.fillMaxSize()) {
        // 内容层包裹 imePadding：软键盘出现时内容层（含练习等全屏页）上推。
        Box(Modifier.fillMaxSize().imePadding()) {
            RootTabView()
            // Login at z-index 10 covers the tabs, and practice at 20 covers both.
            if (AppRouter.showLogin) Box(Modifier.fillMaxSize().zIndex(10f)) { LoginScreen() }
            AppRouter.practiceSession?.let { params ->
                Box(Modifier.fillMaxSize().zIndex(20f)) { PracticeScreen(params) }
            }
        }
        // Toasts sit outside the imePadding box, so the soft keyboard does not push them up.
        Box(Modifier.fillMaxSize().zIndex(100f)) { ToastHost() }
    }
}

/** 唯一的 Activity：恢复隐私同意与会话，显示 [JalvalorRoot]，把物理按键交给 [HardwareKeyBus]。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PrivacyConsent.restore()
        // Without prior consent, the session restore waits for the consent screen's callback.
        if (PrivacyConsent.accepted) UserStore.restore()
        setContent { JalvalorRoot() }
    }

    /**
     * HardwareKeyBus gets the event first; returning true consumes it and skips default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        HardwareKeyBus.dispatch(event) || super.dispatchKeyEvent(event)
}
