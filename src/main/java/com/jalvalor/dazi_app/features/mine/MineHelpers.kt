package com.jalvalor.dazi_app.features.mine

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.JalvalorApp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Clickable row that paints [pressedColor] while pressed. */
@Composable
fun Modifier.minePressClickable(pressedColor: Color, onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    return background(if (pressed) pressedColor else Color.Transparent)
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

@Composable
fun MineRowDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(DZ.divider))
}

@Composable
fun MineChevron() {
    Image(painterResource(R.drawable.cdn_my_next), null, Modifier.padding(start = 8.dp).size(16.dp))
}

/** Centred card over a dimmed screen; taps outside the card do nothing. */
@Composable
fun MineCenterPopup(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickableNoRipple {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 40.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(Color.White).clickableNoRipple {}.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
fun MinePopupTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    maxLength: Int = Int.MAX_VALUE,
) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = DZ.text01, fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
    ) { inner ->
        Box(Modifier.fillMaxWidth().border(1.dp, DZ.divider, RoundedCornerShape(8.dp)).padding(12.dp)) {
            if (value.isEmpty()) Text(placeholder, color = DZ.gray400, fontSize = 14.sp)
            inner()
        }
    }
}

/** Disabled only greys the button out: the caller still gets the tap and checks its own input. */
@Composable
fun MinePopupButton(text: String, primary: Boolean, disabled: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).alpha(if (disabled) 0.5f else 1f).clip(CircleShape)
            .background(if (primary) DZ.primary else DZ.gray100).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (primary) DZ.text01 else DZ.text03, fontSize = 16.sp)
    }
}

@Composable
fun MineFormInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(80.dp), color = DZ.text01, fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = DZ.text01, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
        ) { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = DZ.gray400, fontSize = 16.sp)
                inner()
            }
        }
    }
}

@Composable
fun MineSaveButton(onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).clip(CircleShape).background(DZ.primary).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("保存", color = DZ.text01, fontSize = 16.sp)
    }
}

/** Opens [url] in the system browser. */
fun mineOpenExternalUrl(url: String) {
    runCatching {
        JalvalorApp.appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** GETs an image (JPEG, PNG or WebP), sending [referer] when given; null on any failure. */
suspend fun mineDownloadImage(url: String, referer: String? = null): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val request = Request.Builder().url(url).apply { referer?.let { header("Referer", it) } }.build()
        ApiClient.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
        }
    }.getOrNull()
}

/** Back from the settings page: the mine tab shows its root again. */
fun mineBackToTabRoot() {
    AppRouter.mineStack.clear()
}

/** Logout / account deleted: the session ends, every tab goes back to its root and login shows. */
fun mineRelaunchToLogin() {
    UserStore.clearSession()
    AppRouter.relaunchToTypingHome()
    AppRouter.showLogin = true
}
