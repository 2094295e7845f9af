/*
 * Returned from a DisposableEffect so Compose runs the model's teardown when the effect leaves
 * composition or its keys change.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult

/** disposable 委托 `model`：释放时调用 `model.teardown()`。 */
internal class LessonChineseDisposable(
    private val model: LessonChineseModel,
) : DisposableEffectResult {
    override fun dispose() { model.teardown() }
}
