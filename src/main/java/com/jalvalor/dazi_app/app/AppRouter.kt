/*
 * Holds the app's navigation state as Compose snapshot state, so composables reading it recompose
 * when it changes. There is one back stack per tab, and push and pop always act on the stack of
 * the currently selected tab, so switching tabs leaves the other stacks as they were.
 * pushRequiringLogin pushes only for an authenticated user and otherwise just raises showLogin
 * without remembering the route. relaunchToTypingHome empties all four stacks before selecting the
 * typing tab.
 */
package com.jalvalor.dazi_app.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalvalor.dazi_app.core.session.UserStore

/** 四个 Tab 的独立导航栈 + 当前 Tab。 */
object AppRouter {
    var selectedTab by mutableStateOf(AppTab.TYPING)

    val typingStack = mutableStateListOf<AppRoute>()
    val pinyinStack = mutableStateListOf<AppRoute>()
    val rankStack = mutableStateListOf<AppRoute>()
    val mineStack = mutableStateListOf<AppRoute>()

    fun stack(tab: AppTab): SnapshotStateList<AppRoute> = when (tab) {
        AppTab.TYPING -> typingStack
        AppTab.PINYIN -> pinyinStack
        AppTab.RANK -> rankStack
        AppTab.MINE -> mineStack
    }

    /** 当前 Tab push 二级页 */
    fun push(route: AppRoute) {
        stack(selectedTab).add(route)
    }

    /** 当前 Tab pop */
    fun pop() {
        val tabStack = stack(selectedTab)
        // Popping an empty stack does nothing, so extra back presses on a tab's root cannot throw.
        if (tabStack.isNotEmpty()) tabStack.removeAt(tabStack.lastIndex)
    }

    /** 登录拦截：未登录打开登录弹窗，已登录直接 push。 */
    var showLogin by mutableStateOf(false)
    fun pushRequiringLogin(route: AppRoute) {
        if (UserStore.isAuthenticated()) {
            push(route)
        } else {
            showLogin = true
        }
    }

    /** 待打开的题库练习入口参数。 */
    var loginFromPK by mutableStateOf(false)
    var practiceSession by mutableStateOf<PracticeRouteParams?>(null)

    fun openPractice(params: PracticeRouteParams) {
        // Only stores the params; nothing in this object pushes a route or reads practiceSession
        // back.
        practiceSession = params
    }

    /** 清空四个栈并回到打字 Tab。 */
    fun relaunchToTypingHome() {
        typingStack.clear()
        pinyinStack.clear()
        rankStack.clear()
        mineStack.clear()
        selectedTab = AppTab.TYPING
    }
}
