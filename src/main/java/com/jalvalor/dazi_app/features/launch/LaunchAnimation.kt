package com.jalvalor.dazi_app.features.launch

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.core.design.DZ
import kotlinx.coroutines.delay

/** 启动动画：小鸭逐帧（01→08）播放一遍，停在 launch_duck 上，随后 onFinish。 */
@Composable
fun LaunchAnimation(onFinish: () -> Unit) {
    val frames = remember {
        listOf(
            R.drawable.launch_duck_frame_01, R.drawable.launch_duck_frame_02, R.drawable.launch_duck_frame_03,
            R.drawable.launch_duck_frame_04, R.drawable.launch_duck_frame_05, R.drawable.launch_duck_frame_06,
            R.drawable.launch_duck_frame_07, R.drawable.launch_duck_frame_08, R.drawable.launch_duck,
        )
    }
    var index by remember { mutableIntStateOf(0) }
    val finish by rememberUpdatedState(onFinish)
    LaunchedEffect(Unit) {
        // 每帧 100ms，最后一帧 launch_duck 停 400ms
        while (index < frames.lastIndex) {
            delay(100)
            index++
        }
        delay(400)
        finish()
    }
    Box(Modifier.fillMaxSize().background(DZ.primary), contentAlignment = Alignment.Center) {
        Image(painterResource(frames[index]), contentDescription = null, modifier = Modifier.size(160.dp))
    }
}
