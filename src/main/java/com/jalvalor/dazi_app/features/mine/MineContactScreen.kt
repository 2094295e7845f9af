/*
 * Shows a contact page with two QR images, one for customer service and one for a group, each with
 * a button that saves it to the photo album. The group image is downloaded once into composable
 * state. The page draws that bitmap when it is present, and otherwise loads the same URL with
 * AsyncImage. Both save helpers run on this screen's coroutine scope, show a loading toast around
 * the work and report a failed download or save as a message.
 */
package com.jalvalor.dazi_app.features.mine

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MineContactScreen() {
    val scope = rememberCoroutineScope()
    // The MutableState object is kept, not just its value, so the save handler reads whatever
    // bitmap is cached at click time rather than one captured when the lambda was built.
    val groupQrBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var groupQrBitmap by groupQrBitmapState

    // Keyed on Unit, so the download runs once each time the screen enters composition. A null
    // result leaves the state null, and the AsyncImage fallback stays on screen.
    LaunchedEffect(Unit) {
        groupQrBitmap = mineDownloadImage("https://brand.example/assets/img/home/home-qw.webp", "https://brand.example/")
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        DZNavBar(title = "联系我们", onBack = { AppRouter.pop() })
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 微信客服
            Column(Modifier.padding(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = "https://brand.example/mobile-app/assets/mp/img/wechat-kefu.jpg",
                    contentDescription = null,
                    modifier = Modifier.size(200.dp),
                )
                Text(
                    "示例App官方客服微信号",
                    color = DZ.text02,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Box(Modifier.padding(top = 12.dp)) {
                    SaveQrButton(onClick = {
                        saveKefuQR(scope, "https://brand.example/mobile-app/assets/mp/img/wechat-kefu.jpg")
                    })
                }
            }
            // 交流群
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Copied to a local val because a delegated property cannot be smart-cast after
                // the null check.
                val qrBitmap = groupQrBitmap
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(200.dp),
                    )
                } else {
                    AsyncImage(
                        model = "https://brand.example/assets/img/home/home-qw.webp",
                        contentDescription = null,
                        modifier = Modifier.size(200.dp),
                    )
                }
                Text(
                    "使用交流群",
                    color = DZ.text02,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Box(Modifier.padding(top = 12.dp)) {
                    SaveQrButton(onClick = {
                        saveGroupQR(scope, "https://brand.example/assets/img/home/home-qw.webp", groupQrBitmapState)
                    })
                }
            }
        }
    }
}

/**
 * When the cache is empty, the bitmap fetched here is used for this save only and is not written
 * back, so the next tap downloads again.
 */
private fun saveGroupQR(
    scope: CoroutineScope,
    url: String,
    cached: MutableState<Bitmap?>,
) {
    scope.launch {
        ToastCenter.showLoading("保存中...")
        // Reuse the already loaded bitmap, otherwise download it again
        val bmp = cached.value ?: mineDownloadImage(url, "https://brand.example/")
        // On a failed download the loading toast is hidden before the message is shown, and the
        // early return skips the album save.
        if (bmp == null) {
            ToastCenter.hideLoading()
            ToastCenter.show("图片下载失败")
            return@launch
        }
        // On this path the result message is shown before the loading toast is hidden, the reverse
        // of the failure order above.
        if (MineAlbumSaver.save(bmp)) ToastCenter.success("已保存到相册")
        else ToastCenter.show("保存失败，请检查相册权限")
        ToastCenter.hideLoading()
    }
}

/**
 * Same flow as saveGroupQR but with no cache: each tap downloads again, calling mineDownloadImage
 * with only the URL.
 */
private fun saveKefuQR(scope: CoroutineScope, url: String) {
    scope.launch {
        ToastCenter.showLoading("保存中...")
        val bmp = mineDownloadImage(url)
        if (bmp == null) {
            ToastCenter.hideLoading()
            ToastCenter.show("图片下载失败")
            return@launch
        }
        if (MineAlbumSaver.save(bmp)) ToastCenter.success("已保存到相册")
        else ToastCenter.show("保存失败，请检查相册权限")
        ToastCenter.hideLoading()
    }
}

/**
 * Outlined pill label. Padding comes after the click modifier, so the padded area is tappable too.
 */
@Composable
private fun SaveQrButton(onClick: () -> Unit) {
    Box(
        Modifier.border(1.dp, DZ.divider, CircleShape)
            .clickableNoRipple(onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text("保存二维码到相册", color = DZ.text02, fontSize = 14.sp)
    }
}
