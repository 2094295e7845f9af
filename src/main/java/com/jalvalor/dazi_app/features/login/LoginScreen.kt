/*
 * Builds the phone login screen in Compose, where a single LoginModel holds every piece of state
 * and every action. The composables only read model fields such as phone, credential, loginType,
 * countdown and agreed, write input back into them, and call model methods on taps. LoginScreen
 * stacks layers in one Box, in this order: the form, then the agreement modal, then the bind
 * modal, then the terms or privacy web page. Later layers draw on top, so a page opened from a
 * link inside the agreement modal covers that modal. The system back handler peels these layers
 * off in the same top-down order.
 */
package com.jalvalor.dazi_app.features.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.core.design.CDN
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

/** 登录：手机号+验证码/密码双模式、获取验证码、登录、微信登录、
 *  勾选协议、服务条款/隐私协议弹窗、绑定微信弹窗。
 *  整页纯白，内容 24dp 水平内距，Logo 90×90 + 圆角12，表单距 Logo 32dp，
 *  手机输入 → 凭证(验证码/密码) → 主按钮(44dp圆) → 切换 → 其他登录方式 → 协议。
 */
@Composable
fun LoginScreen() {
    // This scope is tied to the composition, so coroutines that the model launches with it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one model instance across recompositions; without it every recomposition
    // would reset the form and any running countdown.
    val model = remember { LoginModel(scope) }

    // 系统返回
    BackHandler {
        // The checks run from the topmost layer down. An agreement page opened from the modal
        // closes first, and the modal stays underneath. Only when no overlay is showing does back
        // close the login screen.
        when {
            model.agreementPage != null -> model.agreementPage = null
            model.showAgreementModal -> model.dismissAgreement()
            model.showBindModal -> model.chooseBind(false)
            else -> model.closeLogin()
        }
    }

    // The children of this Box draw in order, so the overlays below it render above the form.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize()) {
            DZNavBar(title = "登录", onBack = { model.closeLogin() })
            LoginContent(model)
        }

        // Each modal fills the whole Box and is drawn after the form, so it covers the form.
        if (model.showAgreementModal) AgreementModal(model)
        if (model.showBindModal) BindWechatModal(model)

        // 协议子页（服务条款/隐私协议）
        model.agreementPage?.let { page ->
            Box(modifier = Modifier.fillMaxSize()) {
                // This page is drawn last, so it sits above both modals; its back arrow clears
                // agreementPage just as the system back key does.
                LoginWebviewScreen(url = page.url, title = page.title, onBack = { model.agreementPage = null })
            }
        }
    }
}

/**
 * Lays out the logo and slogan above the form, all centred inside 24dp of horizontal padding.
 */
@Composable
private fun LoginContent(model: LoginModel) {
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo 90×90 + 圆角12
        AsyncImage(
            model = "https://cdn.example/mobile-app/assets/svgs/l-logo.svg",
            contentDescription = null,
            modifier = Modifier.padding(top = 40.dp).size(90.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
        )
        // The slogan starts 16dp below the 90dp logo.
        Text(
            "专业在线打字练习平台",
            modifier = Modifier.padding(top = 16.dp),
            color = DZ.gray800,
            fontSize = 18.sp,
        )
        // The form adds its own 32dp horizontal padding, so its fields end up 56dp in from each
        // screen edge.
        FormSection(model)
    }
}

/**
 * Stacks the phone field, credential field, login button, mode switch, other login options and
 * agreement row in one centred column.
 */
@Composable
private fun FormSection(model: LoginModel) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(top = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 手机号输入
        PhoneRow(model)
        // The Box only carries the 16dp top gap; the field fills the width that the column gives
        // it.
        Box(modifier = Modifier.padding(top = 16.dp)) { CredentialRow(model) }
        // 登录按钮
        LoginButton(model)
        // 切换登录方式
        val switchText = if (model.loginType == LoginType.PHONE) "使用密码登录" else "使用验证码登录"
        // The label names the mode the user would switch to: in code mode it offers the password,
        // and in password mode it offers the code.
        Text(
            switchText,
            modifier = Modifier.padding(top = 16.dp).clickableNoRipple { model.switchLoginType() },
            color = DZ.text03,
            fontSize = 14.sp,
        )
        OtherLoginSection(model)
        AgreementRow(model)
    }
}

/**
 * Phone input that keeps only digits and caps the length at 11.
 */
@Composable
private fun PhoneRow(model: LoginModel) {
    val placeholder = "请输入手机号"
    // BasicTextField has no built-in placeholder or underline, so the decoration lambda below
    // draws both around the inner field.
    BasicTextField(
        value = model.phone,
        onValueChange = { s -> model.phone = s.filter { it.isDigit() }.take(11) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = TextStyle(color = DZ.text, fontSize = 14.sp),
        singleLine = true,
    ) { inner ->
        Column(modifier = Modifier.fillMaxWidth()) {
            // The placeholder and inner() share one Box and overlap, so the hint shows in the spot
            // where typed text will appear.
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp)) {
                // The hint is shown only while the stored value is empty; the first digit that
                // passes the filter hides it.
                if (model.phone.isEmpty()) Text(placeholder, color = DZ.gray400, fontSize = 14.sp)
                inner()
            }
            // This 1dp box is the field's underline.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(DZ.gray100))
        }
    }
}

/**
 * Second field: an SMS code in PHONE mode, otherwise a masked password.
 */
@Composable
private fun CredentialRow(model: LoginModel) {
    // Each of the values below follows loginType, so switching modes changes the keyboard, the
    // masking and the hint together.
    val isPhone = model.loginType == LoginType.PHONE
    val placeholder = if (isPhone) "请输入验证码" else "请输入密码"
    // The same credential field serves both modes; whether it is cleared on a switch is up to
    // switchLoginType.
    BasicTextField(
        value = model.credential,
        onValueChange = { model.credential = model.sanitizeCredential(it) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = DZ.text, fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (isPhone) KeyboardType.Number else KeyboardType.Password),
        visualTransformation = if (isPhone) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
    ) { inner ->
        Column(modifier = Modifier.fillMaxWidth()) {
            // The inner field takes weight(1f) so the send-code label keeps its own width on the
            // right.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // As in PhoneRow, the hint overlaps the inner field and shows only while
                // credential is empty.
                Box(modifier = Modifier.weight(1f)) {
                    if (model.credential.isEmpty()) Text(placeholder, color = DZ.gray400, fontSize = 14.sp)
                    inner()
                }
                // The send-code label appears only in code mode; password mode has no trailing
                // control.
                if (isPhone) {
                    // A countdown of zero or below means a code can be requested. For example,
                    // with countdown 42 the label reads "42s" in gray300.
                    val canSend = model.countdown <= 0
                    val text = if (canSend) "获取验证码" else "${model.countdown}s"
                    // The tap handler is attached in both states, so any guard against sending
                    // again during the countdown belongs to sendCode.
                    Text(text,
                        modifier = Modifier.padding(start = 8.dp).clickableNoRipple { model.sendCode() },
                        color = if (canSend) DZ.loginYellow else DZ.gray300,
                        fontSize = 14.sp)
                }
            }
            // Underline that matches the phone field.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(DZ.gray100))
        }
    }
}

/**
 * Pill-shaped login button whose look and clickability depend on isFormValid.
 */
@Composable
private fun LoginButton(model: LoginModel) {
    val valid = model.isFormValid
    // Valid uses the primary colour with dark text. Invalid uses loginYellow with white text, and
    // the alpha below dims it to 50%.
    val btnBg = if (valid) DZ.primary else DZ.loginYellow
    val btnText = if (valid) DZ.text else Color.White
    // RoundedCornerShape(50) means 50 percent, so at 44dp height the corner radius is 22dp, a full
    // pill. The click modifier is added only when the form is valid, so taps on an invalid button
    // do nothing.
    Box(
        modifier = Modifier.padding(top = 18.dp).fillMaxWidth().height(44.dp)
            .alpha(if (valid) 1f else 0.5f)
            .clip(RoundedCornerShape(50))
            .background(btnBg)
            .then(if (valid) Modifier.clickableNoRipple { model.tapLogin() } else Modifier),
        contentAlignment = Alignment.Center,
    ) { Text("登录", color = btnText, fontSize = 16.sp) }
}

/**
 * A "other login methods" divider above an outlined WeChat button.
 */
@Composable
private fun OtherLoginSection(model: LoginModel) {
    // The column starts 28dp below the mode switch text.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // 左右等宽分隔线 + 「其他登录方式」
        Row(modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The two lines both use weight(1f), so they split the space left around the label
            // equally, with a 10dp gap on each side.
            Box(modifier = Modifier.weight(1f).height(1.dp).background(hexColor("#ECECEC")))
            Text("其他登录方式", color = DZ.gray400, fontSize = 12.sp)
            Box(modifier = Modifier.weight(1f).height(1.dp).background(hexColor("#ECECEC")))
        }
        // 微信登录按钮：高 40dp + 水平内距 14dp + 全圆角 + 1dp #ECECEC 描边
        Row(
            modifier = Modifier.padding(top = 14.dp).height(40.dp).widthIn(min = 104.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White)
                .border(1.dp, hexColor("#ECECEC"), RoundedCornerShape(50))
                .clickableNoRipple { model.tapWechatLogin() }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The icon comes through CDN.img and is drawn at 18dp, with a 6dp gap before the
            // label.
            AsyncImage(model = CDN.img("01-home-wechat-icon.png"), contentDescription = null,
                modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("微信登录", color = DZ.gray800, fontSize = 14.sp)
        }
    }
}

/**
 * Consent checkbox beside text whose two inline links open the terms and the privacy page.
 */
@Composable
private fun AgreementRow(model: LoginModel) {
    // 勾选框 + 协议文本，顶对齐
    Row(modifier = Modifier.padding(top = 40.dp), verticalAlignment = Alignment.Top) {
        // 勾选框（下移 3dp 与首行文本对齐）
        Box(
            modifier = Modifier.padding(top = 3.dp).size(16.dp)
                .clickableNoRipple { model.agreed = !model.agreed },
            contentAlignment = Alignment.Center,
        ) {
            // Agreed draws a filled loginYellow circle with a white check. Not agreed draws an
            // empty gray outline of the same 16dp size, so the layout does not shift when it
            // toggles.
            if (model.agreed) {
                Box(modifier = Modifier.size(16.dp).clip(CircleShape).background(DZ.loginYellow),
                    contentAlignment = Alignment.Center) {
                    Text("✓", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // Only this 16dp box toggles agreed; taps on the text outside the links do
                // nothing.
                Box(modifier = Modifier.size(16.dp).border(1.dp, DZ.gray300, CircleShape))
            }
        }
        // The 6dp gap separates the checkbox from the text.
        Spacer(Modifier.width(6.dp))
        // Only the two bracketed titles are clickable spans. Their listeners call into the model,
        // which sets agreementPage, and LoginScreen then draws the web page.
        val agreeText = buildAnnotatedString {
            append("登录即代表同意示例应用")
            withLink(LinkAnnotation.Clickable(
                tag = "service",
                styles = TextLinkStyles(SpanStyle(color = DZ.loginYellow)),
                linkInteractionListener = { model.openService() },
            )) { append("《服务条款》") }
            append("和")
            withLink(LinkAnnotation.Clickable(
                tag = "privacy",
                styles = TextLinkStyles(SpanStyle(color = DZ.loginYellow)),
                linkInteractionListener = { model.openPrivacy() },
            )) { append("《隐私协议》") }
        }
        // A 19sp line height on 12sp text leaves room for wrapped lines; the checkbox's 3dp top
        // offset lines it up with the first line.
        Text(agreeText, color = DZ.gray400, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

// MARK: - 服务条款和隐私协议弹窗

@Composable
private fun AgreementModal(model: LoginModel) {
    // This full-screen scrim swallows taps through an empty click handler, so the form underneath
    // cannot be touched. Tapping the scrim does not close the modal; only the two buttons and
    // system back do.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickableNoRipple { }, // 拦截点击
        contentAlignment = Alignment.Center,
    ) {
        // The card is 300dp wide with 16dp corners and 24dp padding.
        Column(
            modifier = Modifier.width(300.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title of the modal.
            Text("服务条款和隐私协议", color = DZ.text01, fontSize = 16.sp,
                fontWeight = FontWeight.Bold)
            // 协议链接
            val agreeText = buildAnnotatedString {
                // These are the same two links as AgreementRow, coloured primary01. The page they
                // open is drawn above this modal, and closing it returns here.
                withLink(LinkAnnotation.Clickable(
                    tag = "service",
                    styles = TextLinkStyles(SpanStyle(color = DZ.primary01)),
                    linkInteractionListener = { model.openService() },
                )) { append("《服务条款》") }
                append("和")
                withLink(LinkAnnotation.Clickable(
                    tag = "privacy",
                    styles = TextLinkStyles(SpanStyle(color = DZ.primary01)),
                    linkInteractionListener = { model.openPrivacy() },
                )) { append("《隐私协议》") }
            }
            // Consent sentence; the link line follows 6dp below it.
            Text("我已阅读并同意示例应用", modifier = Modifier.padding(top = 24.dp),
                color = DZ.text03, fontSize = 14.sp, textAlign = TextAlign.Center)
            // Centred line with the two links.
            Text(agreeText, modifier = Modifier.padding(top = 6.dp),
                color = DZ.text03, fontSize = 14.sp, textAlign = TextAlign.Center)
            // Confirm button; what happens after confirming, such as going on to log in, is
            // decided by confirmAgreement.
            Box(
                modifier = Modifier.padding(top = 24.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(50))
                    .background(DZ.primary).clickableNoRipple { model.confirmAgreement() },
                contentAlignment = Alignment.Center,
            ) { Text("同意并登录", color = DZ.text, fontSize = 16.sp) }
            // Declining calls dismissAgreement, the same action system back triggers while this
            // modal is up.
            Text("不同意", modifier = Modifier.padding(top = 16.dp).clickableNoRipple { model.dismissAgreement() },
                color = DZ.text03, fontSize = 14.sp)
        }
    }
}

// MARK: - 绑定微信

@Composable
private fun BindWechatModal(model: LoginModel) {
    // The same tap-swallowing scrim as the agreement modal. The dialog closes only through its two
    // choices or system back, and each of these reports a bind decision to the model.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickableNoRipple { },
        contentAlignment = Alignment.Center,
    ) {
        // 弹窗卡片：宽 300dp、圆角 16dp、内距 上24/左右20/下18、居中
        Column(
            modifier = Modifier.width(300.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 标题：17sp、SemiBold
            Text("绑定微信", color = DZ.gray800, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // 说明：13.5sp、居中、行高 22sp
            Text(
                "绑定微信后下次可以直接使用微信登录,不用手动输入手机号获取验证码。",
                modifier = Modifier.padding(top = 12.dp),
                color = DZ.gray500, fontSize = 13.5.sp, textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
            // 确认按钮：高 46dp、渐变 #16C95F→#07B54F、文字白 15sp SemiBold
            Row(
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth().height(46.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.horizontalGradient(listOf(hexColor("#16C95F"), hexColor("#07B54F")))
                    )
                    .clickableNoRipple { model.chooseBind(true) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // This reuses the WeChat icon from the login row at 20dp, with a 7dp gap before
                // the text.
                AsyncImage(model = CDN.img("01-home-wechat-icon.png"), contentDescription = null,
                    modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(7.dp))
                // Label on the confirm button; tapping the button calls chooseBind(true).
                Text("绑定微信", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // 暂不绑定：13sp、上距 14dp
            Text("暂不绑定", modifier = Modifier.padding(top = 14.dp)
                .clickableNoRipple { model.chooseBind(false) },
                color = DZ.gray400, fontSize = 13.sp)
        }
    }
}
