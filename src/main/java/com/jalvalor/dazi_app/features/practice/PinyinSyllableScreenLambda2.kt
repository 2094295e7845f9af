package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the screen's own state holders to buildSyllableList on every build, so the list reads and
 * writes the screen's state directly.
 */
class PinyinSyllableScreenLambda2(
    private val pendingScroll: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val selectedIndex: MutableIntState,
    private val playingRowId: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope): Unit {
        buildSyllableList(pendingScroll,scope,listState,selectedIndex,playingRowId,listScope)
        return Unit
    }
}
