/*
 * Loads the order list from UserService once when the screen is first composed, then shows either
 * an empty-state placeholder or one row per order with thin dividers between rows. Each row shows
 * the price, the details text and a short date. The date comes from UserStore.parseDate, and the
 * raw string's first ten characters are used when parsing fails.
 */
package com.jalvalor.dazi_app.features.mine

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.vip.formatPrice
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun VipOrderScreen() {
    var orders by remember { mutableStateOf<List<UserService.OrderListItem>>(emptyList()) }
    // Gates the empty state so the placeholder appears only after the request has finished; it is
    // set on both success and failure.
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            orders = UserService.orderList()
        } catch (e: Exception) {
            ToastCenter.show("加载订单失败")
        }
        loaded = true
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White)
    ) {
        DZNavBar(title = "历史订单", { AppRouter.pop() })
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // While loading, orders is empty and loaded is false, so the else branch runs over an
            // empty list and nothing is drawn.
            if (loaded && orders.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 128.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AsyncImage(
                        model = "https://cdn.example/mobile-app/assets/mp/img/empty.png",
                        contentDescription = null,
                        modifier = Modifier.size(128.dp)
                    )
                    Text(
                        "暂无订单记录",
                        modifier = Modifier.padding(top = 16.dp),
                        color = DZ.text03,
                        fontSize = 14.sp
                    )
                }
            } else {
                orders.forEachIndexed { index, order ->
                    OrderRow(item = order)
                    // Dividers go only between rows: with three orders, indices 0 and 1 get one
                    // and index 2 does not.
                    if (index < orders.size - 1) {
                        Box(
                            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(2.dp)
                                .background(hexColor("#F5F5F5"))
                        )
                    }
                }
            }
            // This empty Box takes the height of the navigation bar inset, so the last row can
            // scroll clear of the system bar.
            Box(modifier = Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun OrderRow(item: UserService.OrderListItem) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("¥${formatPrice(item.price)}", color = DZ.text01, fontSize = 24.sp)
        // The weighted spacer takes the leftover width, pushing the details column to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text(item.details, color = DZ.text01, fontSize = 14.sp)
            Text(
                formatOrderDate(item.createdAt),
                modifier = Modifier.padding(top = 8.dp),
                color = DZ.text03,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * For example, an unparseable "abc" is returned as is, because take(10) returns the whole string
 * when it is shorter than ten characters.
 */
private fun formatOrderDate(value: String): String {
    val date = UserStore.parseDate(value)
    return if (date != null) {
        // Locale.US keeps the digits ASCII whatever the device locale is, and the date is
        // formatted in the device's default time zone.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    } else value.take(10)
}
