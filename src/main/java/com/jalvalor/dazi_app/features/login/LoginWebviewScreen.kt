/*
 * Shows the given url in a padded, full-size web view under a white navigation bar carrying title.
 * The bar's back action calls onBack. By default, onBack pops the app router, but a caller can
 * pass its own action.
 */
package com.jalvalor.dazi_app.features.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.ui.DZPageContainer
import com.jalvalor.dazi_app.core.ui.DZWebView

@Composable
fun LoginWebviewScreen(
    url: String,
    title: String,
    onBack: () -> Unit = { AppRouter.pop() }
) {
    BackHandler(enabled = false) { onBack() }

    DZPageContainer(
        title = title,
        onBack = onBack,
        navBarColor = Color.White,
    ) {
        DZWebView(
            url = url,
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        )
    }
}
