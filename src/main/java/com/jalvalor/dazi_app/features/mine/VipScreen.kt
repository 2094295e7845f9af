/*
 * Renders the membership purchase page. VipScreen holds all the state: the loaded SKU list, the
 * selected index and a purchasing flag. It passes plain values and callbacks down to private
 * composables for the user header, the title strip, the SKU cards with the benefits text, and the
 * bottom pay bar. On first composition it fetches the SKU list and refreshes the stored user info,
 * ignoring failures of either. Tapping a card changes the selected index, which also decides what
 * the pay bar shows, and tapping pay launches purchaseVipSku for that SKU in the screen's
 * coroutine scope.
 */
package com.jalvalor.dazi_app.features.mine

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import com.jalvalor.dazi_app.features.vip.PaymentMethodRow
import com.jalvalor.dazi_app.features.vip.formatPrice
import kotlinx.coroutines.launch

@Composable
fun VipScreen() {
    // This scope is tied to the composition, so a purchase coroutine launched from it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The safe cast gives null when the context is not an Activity, and that null is passed on to
    // purchaseVipSku unchanged.
    val activity = LocalContext.current as? Activity
    // An empty list stands for both "still loading" and "load failed"; VipContent shows the
    // loading placeholder in either case.
    val skuList = remember { mutableStateOf<List<UserService.Sku>>(emptyList()) }
    // The index starts at 0 and is never clamped to the list size; the getOrNull lookup below
    // absorbs an out-of-range value.
    val selectedIndex = remember { mutableIntStateOf(0) }
    val purchasing = remember { mutableStateOf(false) }

    // The Unit key runs this block once per entry into composition, with the SKU fetch and the
    // user refresh done one after the other in the same coroutine.
    LaunchedEffect(Unit) {
        if (skuList.value.isEmpty()) {
            // Any exception leaves the list empty, so the page keeps showing the placeholder and
            // the pay button only shows the loading toast.
            skuList.value = try {
                UserService.skuList()
            } catch (e: Exception) {
                emptyList()
            }
        }
        try {
            UserStore.refreshUserInfo()
        } catch (e: Exception) {
            // A failed refresh is ignored
        }
    }

    Column(Modifier.fillMaxSize().background(hexColor("#FEF3D5"))) {
        DZNavBar("会员专区", onBack = { AppRouter.pop() }, backgroundColor = hexColor("#FEF3D5"))
        // The weight makes the scrolling area take the height left over, so PayBar stays pinned at
        // the bottom instead of scrolling away.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            UserHeader()
            TabBar()
            VipContent(skuList.value, selectedIndex.intValue, { selectedIndex.intValue = it })
        }
        // This gives null while the list is empty, e.g. an empty list with index 0, or whenever
        // the index is past the end.
        val sku = skuList.value.getOrNull(selectedIndex.intValue)
        PayBar(sku) {
            if (sku == null) {
                ToastCenter.show("正在加载价格信息，请稍候")
                return@PayBar
            }
            // The flag is set synchronously before the launch, so a second tap while a purchase is
            // in flight is dropped; it is handed to purchaseVipSku and nothing in this file sets
            // it back to false.
            if (purchasing.value) return@PayBar
            purchasing.value = true
            scope.launch {
                purchaseVipSku(activity, sku, purchasing)
            }
        }
    }
}

@Composable
private fun UserHeader() {
    // isVip3 only counts together with isVip, so a user without isVip gets the "not a member" text
    // whatever isVip3 returns; members who are not permanent see remaining days plus the expiry
    // date.
    val memberText = when {
        UserStore.isVip() && UserStore.isVip3() -> "永久会员"
        UserStore.isVip() -> "会员剩余${UserStore.getRemainDays()}天(${UserStore.getExpireDate()})"
        else -> "未开通会员"
    }
    Row(Modifier.fillMaxWidth().padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The avatar is loaded asynchronously and cropped to fill a 60dp circle.
        AsyncImage(model = UserStore.userInfo.avatar, contentDescription = null, modifier = Modifier.size(60.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Column(Modifier.padding(start = 12.dp)) {
            Text(UserStore.slicedNickname, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = DZ.text01)
            Text(memberText, Modifier.padding(top = 4.dp), fontSize = 12.sp, color = hexColor("#967643"))
        }
        Spacer(Modifier.weight(1f))
        AsyncImage(model = "https://typing-app.example/mobile-app/assets/mp/img/v-royal.png", contentDescription = null, modifier = Modifier.padding(top = 16.dp).size(width = 110.dp, height = 98.dp))
    }
}

@Composable
private fun TabBar() {
    // The outer fill shows through behind the inner box's rounded top corners, which gives the
    // strip its tab shape.
    Box(Modifier.fillMaxWidth().background(hexColor("#FFE9C6"))) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Brush.verticalGradient(listOf(Color.White, hexColor("#FEF3D5")))),
            contentAlignment = Alignment.Center,
        ) {
            Text("VIP会员", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = DZ.text01)
        }
    }
}

@Composable
private fun VipContent(list: List<UserService.Sku>, selected: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        if (list.isEmpty()) {
            // The placeholder uses the same 148dp height as a SKU card, so the layout does not
            // jump once the list arrives.
            Box(Modifier.padding(top = 24.dp).fillMaxWidth().height(148.dp), contentAlignment = Alignment.Center) {
                Text("加载中...", fontSize = 14.sp, color = DZ.text03)
            }
        } else {
            // Each card gets weight 1f, so all cards share the row width equally however many SKUs
            // there are.
            Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                list.forEachIndexed { index, sku ->
                    VipSkuCard(sku, index, index == selected, Modifier.weight(1f)) { onSelect(index) }
                }
            }
        }
        Column(Modifier.padding(top = 24.dp)) {
            Text("会员权益", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = DZ.text01)
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("会员期间可享受：", fontSize = 14.sp, color = DZ.text03)
                Text("• 打字鸭小程序的所有课程和所有功能", fontSize = 14.sp, color = DZ.text03)
                Text("• 包括后续产品更新的其他功能", fontSize = 14.sp, color = DZ.text03)
                Text("• 会员期间不展示任何广告", fontSize = 14.sp, color = DZ.text03)
                Text("如有疑问可在[我的]->[联系我们]中联系官方客服", fontSize = 14.sp, color = DZ.text03)
            }
            Text(
                "会员服务协议",
                Modifier.padding(top = 12.dp).clickableNoRipple { mineOpenExternalUrl("https://typing-app.example/vip-policy/") },
                fontSize = 14.sp,
                color = hexColor("#3B82F6"),
                textDecoration = TextDecoration.Underline,
            )
        }
        PaymentMethodRow(true, Modifier.padding(top = 24.dp))
        Text(
            "历史订单",
            Modifier.padding(top = 36.dp).fillMaxWidth().clickableNoRipple { AppRouter.push(AppRoute.VipOrder) },
            fontSize = 14.sp,
            color = DZ.text03,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun VipSkuCard(sku: UserService.Sku, index: Int, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(148.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(2.dp, hexColor(if (selected) "#FFB97C" else "#FCE8B6"), RoundedCornerShape(16.dp))
                .clickableNoRipple(onClick)
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(sku.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = DZ.text01)
            Row(verticalAlignment = Alignment.Bottom) {
                // The first SKU is styled apart, with its own price colour and the badge image
                // below.
                Text("¥", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = if (index == 0) hexColor("#F96935") else hexColor("#E8AD49"))
                Text(formatPrice(sku.price), Modifier.padding(start = 4.dp), fontSize = 30.sp, color = if (index == 0) hexColor("#F96935") else hexColor("#E8AD49"))
            }
            // The original price is shown struck through under the current price.
            Text("原价¥${formatPrice(sku.originalPrice)}", fontSize = 12.sp, color = hexColor("#956D39"), textDecoration = TextDecoration.LineThrough)
        }
        if (index == 0) {
            // The negative offset moves the badge slightly over the card's top-left corner, so it
            // overlaps the 2dp border.
            Image(painterResource(R.drawable.cdn_v_preview1), null, Modifier.offset(x = (-2).dp, y = (-2).dp).size(width = 72.dp, height = 20.dp))
        }
    }
}

@Composable
private fun PayBar(sku: UserService.Sku?, onPay: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // With no SKU the price block is left out, but the Spacer still pushes the pay button
            // to the right edge.
            if (sku != null) {
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Text("¥", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = hexColor("#F96935"))
                    Text(formatPrice(sku.price), Modifier.padding(start = 4.dp), fontSize = 30.sp, color = hexColor("#F96935"))
                }
                Column(Modifier.padding(start = 8.dp)) {
                    // The saving is the difference formatted to one decimal, e.g. an original
                    // price of 99.0 and a price of 68.0 give 已优惠¥31.0; unlike the other prices it
                    // does not go through formatPrice.
                    val discountLabel = "已优惠¥${String.format("%.1f", sku.originalPrice - sku.price)}"
                    Text(discountLabel, fontSize = 12.sp, color = hexColor("#CB7365"))
                    Text("原价¥${formatPrice(sku.originalPrice)}", fontSize = 12.sp, color = DZ.text04, textDecoration = TextDecoration.LineThrough)
                }
            }
            Spacer(Modifier.weight(1f))
            // The button stays clickable even when sku is null; VipScreen's onPay handles that
            // case with a toast.
            Box(Modifier.size(width = 178.dp, height = 44.dp).clip(CircleShape).background(hexColor("#FF6E2F")).clickableNoRipple(onPay), contentAlignment = Alignment.Center) {
                Text("立即支付", fontSize = 16.sp, color = Color.White)
            }
        }
        // This box has no content, so its height comes only from the navigation bar inset, which
        // extends the white background under the system bar.
        Box(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding())
    }
}
