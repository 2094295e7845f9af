/*
 * Shows a membership purchase bottom sheet where the user picks a plan, sees the chosen plan's
 * price and savings, and taps a pay button. On entry the plan list is fetched once; while it is
 * empty a loading placeholder stands in for the cards and the price block is hidden. The selected
 * index, the loaded list and a paying flag are shared between the plan cards, the price row and
 * the pay button's click handler. `formatPrice` is used by both the sheet and its cards to drop a
 * trailing ".0" from whole prices.
 */
package com.jalvalor.dazi_app.features.vip

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.launch

/**
 * 开通会员底部弹窗：横向 SKU 选择 → 会员权益 → 支付方式 → 支付栏
 * 点击「立即支付」发起支付宝支付，成功后回调 onPaySuccess 并关闭弹窗
 */
@Composable
fun VipBottomModal(
    show: Boolean,
    onDismiss: () -> Unit,
    onPaySuccess: (() -> Unit)? = null,
) {
    // Returning before any `remember` means hiding the sheet discards the loaded list, the
    // selection and the paying flag, so each reopen fetches again and starts on the first plan.
    if (!show) return

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val scope = rememberCoroutineScope()
    // Null when the composition's context is not an Activity; it is passed unchecked to the
    // purchase call.
    val activity = LocalContext.current as? Activity
    var skuList by remember { mutableStateOf<List<UserService.Sku>>(emptyList()) }
    // Index into `skuList`, defaulting to the first plan; it is never clamped, so readers use
    // `getOrNull`.
    var selectedPlan by remember { mutableIntStateOf(0) }
    // Blocks a second purchase from starting while one is still running.
    var paying by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so this runs once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        if (skuList.isNotEmpty()) return@LaunchedEffect
        // Any exception leaves the list empty, so the loading placeholder stays and tapping pay
        // only shows the waiting toast.
        skuList = try { UserService.skuList() } catch (_: Exception) { emptyList() }
    }

    // Dragging or tapping outside only calls `onDismiss`; the sheet disappears when the caller
    // passes `show = false`.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = hexColor("#FEF3D5"),
        dragHandle = {},
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // 标题 + 副标题
            Column(
                modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text = "开通会员", color = DZ.text01, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(text = "开通星河会员，即可解锁超过3000+打字练习课程。", color = DZ.text03, fontSize = 14.sp)
            }

            // SKU 列表
            if (skuList.isEmpty()) {
                // Same 148dp height as a plan card, so the layout keeps its size when the cards
                // replace the placeholder.
                Box(modifier = Modifier.fillMaxWidth().height(148.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                    Text(text = "加载中...", color = DZ.text03, fontSize = 14.sp)
                }
            } else {
                Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Every card gets weight 1, so the plans share the row width equally, and
                    // tapping one stores its index.
                    skuList.forEachIndexed { i, sku ->
                        SkuCard(sku = sku, index = i, selected = i == selectedPlan, modifier = Modifier.weight(1f)) { selectedPlan = i }
                    }
                }
            }

            // 会员权益
            Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "会员权益", color = DZ.text01, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(text = "会员期间可享受所有课程和功能，无广告体验", color = DZ.text03, fontSize = 14.sp)
            }

            // 支付方式
            PaymentMethodRow(
                selected = true,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
            )

            // Null while the list is empty, which hides the whole price block below.
            val currentSku = skuList.getOrNull(selectedPlan)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (currentSku != null) {
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                        Text(text = "¥", color = hexColor("#F96935"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(text = formatPrice(currentSku.price), color = hexColor("#F96935"), fontSize = 30.sp, modifier = Modifier.padding(start = 4.dp))
                    }
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // Savings are printed with one decimal, not through `formatPrice`, e.g.
                        // original 30.0 and price 18.0 show "已优惠¥12.0" while the price shows "18".
                        Text(text = "已优惠¥${"%.1f".format(currentSku.originalPrice - currentSku.price)}", color = hexColor("#CB7365"), fontSize = 12.sp)
                        Text(text = "原价¥${formatPrice(currentSku.originalPrice)}", color = DZ.text04, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
                    }
                }
                // Takes the leftover width so the pay button sits at the row's end whether or not
                // a price is shown.
                Spacer(modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier.size(width = 178.dp, height = 44.dp).clip(CircleShape).background(hexColor("#FF6E2F"))
                        .clickableNoRipple {
                            // The plan is read again at tap time, so the toast appears whenever
                            // the list has not loaded.
                            val sku = skuList.getOrNull(selectedPlan)
                            if (sku == null) { ToastCenter.show("正在加载价格信息，请稍候"); return@clickableNoRipple }
                            // This check comes after the null check, so the toast still shows
                            // during loading even if a payment were pending.
                            if (paying) return@clickableNoRipple
                            paying = true
                            scope.launch {
                                try {
                                    // On false the sheet stays open and nothing else happens here.
                                    val ok = runAlipayPurchase(activity, sku)
                                    // `onPaySuccess` runs before `onDismiss`, so the caller can
                                    // react before it hides the sheet.
                                    if (ok) { onPaySuccess?.invoke(); onDismiss() }
                                } finally { paying = false }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "立即支付", color = Color.White, fontSize = 16.sp)
                }
            }

            // Adds bottom space equal to the navigation bar inset so the pay row is not covered.
            Box(modifier = Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Draws one plan card with a border colour that depends on `selected`; the first card (index 0)
 * gets a different price colour and a badge image drawn over its top-left corner.
 */
@Composable
private fun SkuCard(sku: UserService.Sku, index: Int, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().height(148.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                .border(2.dp, hexColor(if (selected) "#FFB97C" else "#FCE8B6"), RoundedCornerShape(16.dp))
                .clickableNoRipple(onClick),
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = sku.title, color = DZ.text01, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text(text = "¥", color = if (index == 0) hexColor("#F96935") else hexColor("#E8AD49"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(text = formatPrice(sku.price), color = if (index == 0) hexColor("#F96935") else hexColor("#E8AD49"), fontSize = 30.sp, modifier = Modifier.padding(start = 4.dp))
            }
            Text(text = "原价¥${formatPrice(sku.originalPrice)}", color = hexColor("#956D39"), fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
        }
        if (index == 0) {
            // Drawn after the Column inside the Box, so it sits on top, and the -2dp offset pulls
            // it over the 2dp border.
            AsyncImage(model = "https://assets.example/mobile-app/assets/mp/svgs/v-preview1.svg", contentDescription = null, modifier = Modifier.offset(x = (-2).dp, y = (-2).dp).size(width = 72.dp, height = 20.dp))
        }
    }
}

/**
 * Whole values lose their fraction and others keep `Double.toString`, e.g. 18.0 gives "18" and
 * 18.5 gives "18.5".
 */
fun formatPrice(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
