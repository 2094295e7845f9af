/*
 * Hosts one keyboard lesson on screen. A KeyboardTypingModel is built per engine.lesson, attached
 * to the key bus while it is shown, and reset whenever the engine's refresh pulse changes. The
 * model's mainStage and subStage choose between the instruction, practice and test views; pinyin
 * tests use LessonPinyinPCView, which gets the engine's pause and refresh actions directly. Pause,
 * start and keyboard-modal overlays are stacked on top in that order.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.zIndex
import com.jalvalor.dazi_app.core.session.UserStore

/**
 * 指法（键盘）关卡：说明 → 练习 → 测试，随后进入下一关（锁定时弹 VIP）。按键来自硬件键盘与屏幕键盘，
 * 经 [KeyEventBus] 交给 [KeyboardTypingModel]；拼音测试（contentType 100）由 [LessonPinyinPCView] 自己接收按键。
 */
@Composable
fun KeyboardTypingView(engine: PracticeEngine) {
    // A new lesson (next lesson, relaunch) builds a new model; the old one is torn down.
    val model = remember(engine.lesson) { KeyboardTypingModel(engine) }
    // Keyed on model, so a new lesson's model attaches to the bus while the old model's dispose
    // tears the old one down.
    DisposableEffect(model) {
        model.attachBus()
        onDispose { model.teardown() }
    }
    // HardwareKeyCapture is composed whatever the stage, so hardware keys are captured on every
    // view this screen shows.
    HardwareKeyCapture()

    // Starts at the current pulse, so only a later refresh resets the stages.
    var lastPulse by remember(model) { mutableIntStateOf(engine.refreshPulse) }
    // Example: the model is created while the pulse is 4, so nothing resets. A refresh makes it 5
    // and resetAll runs; later recompositions at 5 do nothing.
    LaunchedEffect(model, engine.refreshPulse) {
        if (engine.refreshPulse != lastPulse) {
            lastPulse = engine.refreshPulse
            model.resetAll()
        }
    }

    val config = LocalConfiguration.current
    // Compact is the landscape case, for example 800 by 400dp; it only affects the instruction
    // view.
    val compact = config.screenWidthDp > config.screenHeightDp
    Box(Modifier.fillMaxSize()) {
        when (model.mainStage) {
            KeyboardTypingModel.MainStage.INSTRUCTION_PRACTICE ->
                if (model.subStage == KeyboardTypingModel.SubStage.INSTRUCTION) {
                    InstructionStageView(model.instructionModel, compact)
                } else {
                    PracticeStageView(model.practiceModel)
                    if (model.practiceModel.showComplete) {
                        InstructionCompleteView(
                            onRetry = { model.practiceModel.reset(); model.practiceModel.start() },
                            onContinue = { model.handlePracticeComplete() },
                        )
                    }
                }
            KeyboardTypingModel.MainStage.TEST ->
                if (model.isPinyinType()) {
                    // The pinyin test always uses the first test of the model. Progress is
                    // forwarded to testModel.onProgress only when that callback is set, completion
                    // submits the result, and next advances like the normal submit.
                    LessonPinyinPCView(
                        test = model.tests.first(),
                        isPaused = engine.isPaused,
                        totalPoints = UserStore.userInfo.creditTotal,
                        onRefresh = { engine.refreshLesson() },
                        onTogglePause = { engine.togglePause() },
                        onProgress = { model.testModel.onProgress?.invoke(it) },
                        onComplete = { model.submitTestResult(it) },
                        onNext = { model.handleTestSubmit() },
                    )
                } else {
                    TestStageView(
                        model.testModel,
                        paused = engine.isPaused,
                        totalPoints = UserStore.userInfo.creditTotal,
                        onSubmitContinue = { model.handleTestSubmit() },
                    )
                }
            // A null main stage renders no stage view; the overlays below still apply.
            null -> {}
        }
        if (engine.isPaused) {
            // zIndex 100 keeps the pause overlay above the stage views drawn earlier in the Box.
            Box(Modifier.fillMaxSize().zIndex(100f)) { PracticePauseOverlay(onContinue = { engine.togglePause() }) }
        }
        // The start overlay is hidden while the keyboard modal is open, so the modal must be
        // dismissed before starting.
        if (!model.localIsStarted && !model.showKeyboardModal) StartOverlay(onStart = { model.handleStart() })
        if (model.showKeyboardModal) KeyboardModalView(onDismiss = { model.showKeyboardModal = false })
    }
}
