package com.jalvalor.dazi_app.features.pk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

/** PK 卡片：标题、我方头像 VS 对手头像、胜场；SINGLE 一个开始按钮，DOUBLE 开始PK / 随机匹配 / 邀请好友。 */
@Composable
fun PKCard(
    title: String,
    avatar: String,
    rightAvatar: String,
    winRate: String,
    mode: PKCardMode,
    modifier: Modifier = Modifier,
    onStart: () -> Unit = {},
    onCreate: () -> Unit = {},
    onJoin: () -> Unit = {},
    onInvite: () -> Unit = {},
) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = hexColor("#153195"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            AsyncImage(avatar, null, Modifier.size(56.dp).clip(CircleShape).border(2.dp, hexColor("#3B82F6"), CircleShape), contentScale = ContentScale.Crop)
            Text("VS", color = hexColor("#C6260E"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            AsyncImage(rightAvatar, null, Modifier.size(56.dp).clip(CircleShape).border(2.dp, hexColor("#C6260E"), CircleShape), contentScale = ContentScale.Crop)
        }
        Text(winRate, color = hexColor("#666666"), fontSize = 14.sp)
        val buttons = when (mode) {
            PKCardMode.SINGLE -> listOf("开始挑战" to onStart)
            PKCardMode.DOUBLE -> listOf("开始PK" to onCreate, "随机匹配" to onJoin, "邀请好友" to onInvite)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            buttons.forEachIndexed { i, (label, onClick) ->
                Text(
                    label,
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(hexColor(if (i == 2) "#4CAF50" else if (i == 1) "#C6260E" else "#3B82F6"))
                        .clickableNoRipple(onClick)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}
