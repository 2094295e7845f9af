/*
 * Coordinates a keyboard lesson's instruction, practice and test phases, each run by its own stage
 * model whose callbacks report back into this class. Construction wires those callbacks, picks the
 * first stage from whichever content lists are non-empty, and may raise the keyboard modal based
 * on a stored preference. Once attachBus and handleStart have run, keys from KeyEventBus go only
 * to the active stage model. Per-stage progress is averaged into one percentage for the engine,
 * and results go to PracticeService from coroutines on a MainScope that teardown cancels.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter

import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keyboard lesson orchestrator. Wires the instruction, practice and test
 * sub-models, routes KeyEventBus keys, and submits the results.
 */
class KeyboardTypingModel(private val engine: PracticeEngine) {

    enum class MainStage { INSTRUCTION_PRACTICE, TEST }
    enum class SubStage { INSTRUCTION, PRACTICE }

    /**
     * A null lesson gives empty lists, so initStages sets mainStage to null and no stage ever
     * receives keys.
     */
    val instructions: List<CourseService.Instruction> = engine.lesson?.instruction ?: emptyList()
    val practices: List<CourseService.PracticeStep> = engine.lesson?.practice ?: emptyList()
    val tests: List<CourseService.TestStep> = engine.lesson?.test ?: emptyList()

    /**
     * Null means the lesson has no instruction, practice or test content. Both routeKey and
     * handleStart then stop before reaching any stage model.
     */
    var mainStage: MainStage? by mutableStateOf(null)
        private set
    var subStage by mutableStateOf(SubStage.INSTRUCTION)
        private set
    var localIsStarted by mutableStateOf(false)
        private set
    var showKeyboardModal by mutableStateOf(false)

    val instructionModel = InstructionStageModel(instructions)
    val practiceModel = PracticeStageModel(practices)
    val testModel = TestStageModel(tests)

    /**
     * Each counter is a 0–100 percentage. It is set by the stage models' onProgress callbacks, or
     * forced to 100 or 0 at stage transitions.
     */
    private var instructionProgress by mutableIntStateOf(0)
    private var practiceProgress by mutableIntStateOf(0)
    private var testProgress by mutableIntStateOf(0)

    private val scope = MainScope()
    /**
     * Non-null while registered; attachBus checks it so the handler is never registered twice.
     */
    private var busId: UUID? = null

    // Set when a test stage starts. The next routed key clears it and, if it
    // is Enter, is dropped so the start gesture does not reach the test.
    private var swallowStartEnter = false

    /**
     * Only the first test step's content type is checked; an empty test list yields false.
     */
    fun isPinyinType(): Boolean = tests.firstOrNull()?.contentType == PracticeContentType.PINYIN

    val hasInstructionPractice get() = instructions.isNotEmpty() || practices.isNotEmpty()
    val hasTest get() = tests.isNotEmpty()
    private val hasInstructionOnly get() = instructions.isNotEmpty()
    private val hasPracticeOnly get() = practices.isNotEmpty()

    init {
        wire()
        initStages()
        // While the modal is showing, routeKey drops every key.
        if (!UserStore.prefs.getBoolean(PracticeStorageKey.KEYBOARD_MODAL_DONT_REMIND, false)) {
            showKeyboardModal = true
        }
    }

    /** Decides the first stage from the lesson content. */
    private fun initStages() {
        if (hasInstructionPractice) {
            mainStage = MainStage.INSTRUCTION_PRACTICE
            // A lesson with practice but no instructions starts directly in the PRACTICE
            // sub-stage.
            subStage = if (instructions.isEmpty()) SubStage.PRACTICE else SubStage.INSTRUCTION
        } else if (hasTest) {
            mainStage = MainStage.TEST
        } else {
            mainStage = null
        }
    }

    private fun wire() {
        instructionModel.onProgress = { p ->
            instructionProgress = p
            recomputeProgress()
        }
        // A completed instruction is submitted with zero duration and speed and an accuracy of
        // 100. Errors are swallowed so the lesson keeps going.
        instructionModel.onInstructionComplete = { ins: CourseService.Instruction ->
            val lessonId = engine.lessonId
            scope.launch {
                try {
                    PracticeService.submitPractice(lessonId, ins.chapterId, 0, 0, 100)
                } catch (_: Exception) {
                    // failures are ignored
                }
            }
        }
        instructionModel.onStartPractice = { handleStartPractice() }

        practiceModel.onProgress = { p ->
            practiceProgress = p
            recomputeProgress()
        }
        // Going back works only when instructions exist. It reopens the last instruction and swaps
        // the active flags so keys reach the instruction model again.
        practiceModel.onGoBack = {
            if (hasInstructionOnly) {
                subStage = SubStage.INSTRUCTION
                instructionModel.goToLast()
                instructionModel.isActive = true
                practiceModel.isActive = false
            }
        }

        testModel.onProgress = { p ->
            testProgress = p
            recomputeProgress()
        }
        testModel.onRefresh = { engine.refreshLesson() }
        testModel.onTogglePause = { engine.togglePause() }
        testModel.onComplete = { submitTestResult(testModel.statistics) }
    }

    /** Averages the progress of the present stages and reports it to the engine. */
    private fun recomputeProgress() {
        val values = mutableListOf<Double>()
        if (hasInstructionPractice) {
            // Example: instruction 100 and practice 40 give 70. With a test at 0, the overall
            // value is (70 + 0) / 2 = 35.
            val instPractProg = if (instructions.isNotEmpty() && practices.isNotEmpty()) {
                instructionProgress * 0.5 + practiceProgress * 0.5
            } else if (instructions.isNotEmpty()) {
                instructionProgress.toDouble()
            } else {
                practiceProgress.toDouble()
            }
            values.add(instPractProg)
        }
        if (hasTest) values.add(testProgress.toDouble())
        // Only a lesson with no content at all leaves the list empty; in that case nothing is
        // reported.
        if (values.isEmpty()) return
        val overall = values.sum() / values.size
        engine.reportProgress(overall.roundToInt())
    }

    // ─────────────── KeyEventBus wiring ───────────────

    fun attachBus() {
        if (busId != null) return
        busId = KeyEventBus.register { key: String -> routeKey(key) }
    }

    fun detachBus() {
        // Clearing busId lets a later attachBus register a fresh handler.
        KeyEventBus.unregister(busId)
        busId = null
    }

    private fun routeKey(key: String) {
        // Only route when started, unpaused, modal closed,
        // and no feedback overlay is up.
        if (!localIsStarted) return
        if (engine.isPaused) return
        if (showKeyboardModal) return
        if (engine.feedback != null) return
        // The first key after a test stage starts clears the flag;
        // only Enter is dropped.
        if (swallowStartEnter) {
            swallowStartEnter = false
            if (key == "Enter") return
        }
        val stage = mainStage ?: return
        when (stage) {
            // Pinyin tests ignore keyboard input entirely.
            MainStage.TEST -> if (!isPinyinType()) testModel.handleKey(key)
            MainStage.INSTRUCTION_PRACTICE -> {
                if (subStage == SubStage.INSTRUCTION) {
                    instructionModel.handleKey(key)
                } else {
                    // Keys are ignored while practice shows its completion state.
                    if (!practiceModel.showComplete) practiceModel.handleKey(key)
                }
            }
        }
    }

    // ─────────────── Instruction → practice transition ───────────────

    fun handleStart() {
        // A second call does nothing. engine.startPractice runs before the stage check, so even a
        // lesson with no content is marked started.
        if (localIsStarted) return
        localIsStarted = true
        engine.startPractice()
        val stage = mainStage ?: return
        when (stage) {
            MainStage.TEST -> handleStartTest()
            MainStage.INSTRUCTION_PRACTICE -> {
                if (subStage == SubStage.INSTRUCTION) {
                    instructionModel.isActive = true
                } else {
                    practiceModel.start()
                }
            }
        }
    }

    private fun handleStartPractice() {
        // Instruction is counted as fully done before the sub-stage changes, so the engine sees
        // the jump immediately.
        instructionProgress = 100
        recomputeProgress()
        instructionModel.isActive = false
        // With no practice steps, the flow goes straight to the test or the next lesson.
        if (!hasPracticeOnly) {
            handleInstructionPracticeComplete()
        } else {
            subStage = SubStage.PRACTICE
            practiceProgress = 0
            practiceModel.start()
        }
    }

    fun handlePracticeComplete() {
        practiceProgress = 100
        recomputeProgress()
        practiceModel.isActive = false
        practiceModel.showComplete = false
        val stats = practiceModel.statistics
        val lessonId = engine.lessonId
        // The chapter id falls back from the first practice step to the lesson's chapter, then to
        // an empty string.
        val chapterId = practices.firstOrNull()?.chapterId ?: engine.lesson?.chapterId ?: ""
        // The submission runs in the background while the next line proceeds at once, so the test
        // can start before the submission finishes.
        scope.launch {
            try {
                PracticeService.submitPractice(
                    lessonId,
                    chapterId,
                    stats.duration,
                    stats.speed,
                    stats.accuracy,
                )
            } catch (_: Exception) {
                // failures are ignored
            }
        }
        handleInstructionPracticeComplete()
    }

    /** Once instruction and practice are done, starts the test, or reports
     * 100 and moves on to the next lesson. */
    private fun handleInstructionPracticeComplete() {
        if (hasTest) {
            handleStartTest()
        } else {
            // With no test, the lesson is reported complete directly instead of through
            // recomputeProgress.
            engine.reportProgress(100)
            scope.launch { navigateToNextLesson() }
        }
    }

    private fun handleStartTest() {
        if (!hasTest) {
            ToastCenter.show("暂无测试内容")
            return
        }
        // This is set before switching to TEST so the Enter that triggered the start is dropped by
        // routeKey.
        swallowStartEnter = true
        mainStage = MainStage.TEST
        testProgress = 0
        // Pinyin tests take no keyboard input.
        if (!isPinyinType()) testModel.start()
    }

    /** Submits the test statistics; shows a toast on failure. */
    suspend fun submitTestResult(stats: PracticeStatistics) {
        // The chapter id falls back from the first test step to the lesson's chapter, then to an
        // empty string.
        val chapterId = tests.firstOrNull()?.chapterId ?: engine.lesson?.chapterId ?: ""
        try {
            PracticeService.submitPractice(
                engine.lessonId,
                chapterId,
                stats.duration,
                stats.speed,
                stats.accuracy,
            )
        } catch (_: Exception) {
            ToastCenter.show("提交失败，请重试")
        }
    }

    suspend fun handleTestSubmit() {
        navigateToNextLesson()
    }

    /** Opens the next lesson, or shows the VIP modal when it is locked;
     * toasts when there is no next lesson. */
    suspend fun navigateToNextLesson() {
        // A null lesson and a missing next id are both treated as the last lesson.
        val nextLessonId = engine.lesson?.nextLessonId ?: ""
        if (nextLessonId.isEmpty()) {
            ToastCenter.show("已经是最后一关了哦")
            return
        }
        try {
            val nextLesson = CourseService.lessonDetailPlus(nextLessonId)
            ToastCenter.success("练习完成！")
            // The success toast appears before a 1.5 s pause. After it, a locked lesson opens the
            // VIP modal instead of loading.
            delay(1500)
            if (nextLesson.isLocked) {
                engine.showVipModal = true
            } else {
                engine.reLaunchKeyboardLesson(nextLessonId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ToastCenter.show("获取课程信息失败")
        }
    }

    /**
     * True while the test model shows its feedback.
     */
    fun isSettlementShowing(): Boolean = testModel.showFeedback

    // ─────────────── Reset ───────────────

    /** Returns every stage to its initial state. */
    fun resetAll() {
        // mainStage and subStage are recomputed by initStages, and recomputeProgress then reports
        // 0 because every counter is zeroed. swallowStartEnter is not cleared here.
        localIsStarted = false
        instructionProgress = 0
        practiceProgress = 0
        testProgress = 0
        instructionModel.isActive = false
        instructionModel.reset()
        practiceModel.reset()
        testModel.reset()
        initStages()
        recomputeProgress()
    }

    fun teardown() {
        // The bus is detached first so no key reaches the models being torn down. Cancelling the
        // scope drops pending submissions and navigation.
        detachBus()
        testModel.teardown()
        scope.cancel()
    }
}
