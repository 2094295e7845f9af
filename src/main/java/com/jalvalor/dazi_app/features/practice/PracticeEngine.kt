/*
 * Holds one practice session as Compose state and drives it through suspend calls. load fetches
 * the lesson detail into lesson, then fills the lessonTitles cache that navTitle reads. The UI
 * feeds progress and statistics back through reportProgress and reportStatistics. handleSubmit
 * posts those statistics either as a speed test or as a normal practice and turns the reply into
 * feedback state. retrySameLesson, goNextLesson and reLaunchKeyboardLesson reset the session and
 * switch lessons in place without building a new engine.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 练习引擎：负责课程详情拉取、练习过程状态与结果提交。
 */
class PracticeEngine(params: PracticeRouteParams) {

    // MARK: - Core State

    /** 当前课程 ID（可在 reLaunch / goNextLesson 中更新） */
    var lessonId: String by mutableStateOf(params.lessonId)
        private set

    /** 当前章节 ID */
    var chapterId: String? by mutableStateOf(params.chapterId)
        private set

    /** 分类 ID（用于获取课程列表以构建 lessonTitles） */
    val categoryId: String? = params.categoryId

    /** 套餐包名（用于获取课程列表） */
    val packageName: String? = params.packageName

    /** 来源页面标识（"speed-test" 时走测速提交路径） */
    val from: String? = params.from

    /** 测速类型 */
    val speedTestType: Int? = params.speedTestType

    /** 路由携带的课程标题 */
    private var lessonTitleParam: String? = params.lessonTitle

    /** 防止 handleSubmit 重复提交 */
    private var isSubmitting: Boolean = false

    /** 当前课程详情（加载完成后填充） */
    var lesson: CourseService.LessonDetail? by mutableStateOf(null)
        private set

    /** 加载失败标记 */
    var loadFailed: Boolean by mutableStateOf(false)
        private set

    /** 键盘输入模式强制标记（categoryId 为 "14" 或 contentType=13 时置 true） */
    var forceKeyboardTyping: Boolean by mutableStateOf(false)
        private set

    /** 键盘收起回调（提交前调用） */
    var hideKeyboard: (suspend () -> Unit)? = null

    // MARK: - lessonTitles（懒加载缓存）

    private var lessonTitles: Map<String, String> = emptyMap()

    // MARK: - 练习观察状态

    /** 当前进度（0...100） */
    var progress: Int by mutableStateOf(0)
        private set

    /** 是否暂停 */
    var isPaused: Boolean by mutableStateOf(false)
        private set

    /** 是否已开始计时 */
    var isStarted: Boolean by mutableStateOf(false)
        private set

    /** 刷新信号（refreshLesson 时递增） */
    var refreshPulse: Int by mutableStateOf(0)
        private set

    /** 统计快照（通过 reportStatistics 上报） */
    var statistics: PracticeStatistics by mutableStateOf(PracticeStatistics())
        private set

    // MARK: - 测速反馈状态

    var showTestFeedback: Boolean by mutableStateOf(false)

    /** 普通练习反馈数据 */
    var feedback: PracticeFeedbackData? by mutableStateOf(null)

    // MARK: - VIP / Points

    /** VIP 弹窗 */
    var showVipModal: Boolean by mutableStateOf(false)

    /**
     * Starts at 15 and is replaced by creditCurrent after a speed-test submit, falling back to 15
     * when the reply omits it.
     */
    var pointsAwarded: Int by mutableStateOf(15)
        private set

    /**
     * Set only on the speed-test path.
     */
    var totalPoints: Int by mutableStateOf(0)
        private set

    // MARK: - contentType 快捷判断

    val contentType: Int get() = lesson?.contentType ?: 0

    /**
     * contentType falls back to 0 while lesson is null, so these checks compare against 0 until a
     * lesson is loaded.
     */
    val isPinyin: Boolean get() = PracticeContentType.isPinyin(contentType)
    val isHanzi: Boolean get() = (contentType == PracticeContentType.CHINESE)
    val isEnglish: Boolean get() = (contentType == PracticeContentType.ENGLISH_ARTICLE)
    val isVocabulary: Boolean get() = (contentType == PracticeContentType.VOCABULARY)
    /**
     * True when load or goNextLesson forced keyboard mode, or when the lesson itself reports
     * contentType 13.
     */
    val isKeyboardTyping: Boolean get() = forceKeyboardTyping || (contentType == 13)

    // MARK: - 导航标题

    /** 优先级：lessonTitles → 路由标题 → 课程标题 → 课程名 */
    val navTitle: String get() {
        // A source counts only if non-empty; e.g. with lessonTitles[lessonId] = "" and a route
        // title "Lesson 1", the result is "Lesson 1". With no titles and no lesson yet, the result
        // is an empty string.
        lessonTitles[lessonId]?.takeIf { it.isNotEmpty() }?.let { return it }
        lessonTitleParam?.takeIf { it.isNotEmpty() }?.let { return it }
        val l = lesson ?: return ""
        return l.title.ifEmpty { l.courseName }
    }

    // MARK: - Lifecycle

    /** 懒加载，lessonTitles 为空且 categoryId 非空时拉取课程列表 */
    private suspend fun loadLessonTitlesIfNeeded() {
        // An empty reply or a failure leaves the cache empty, so the next load tries the fetch
        // again.
        if (lessonTitles.isNotEmpty()) return
        val cid = categoryId ?: return
        try {
            val resp = CourseService.courseList(cid, packageName)
            val map = mutableMapOf<String, String>()
            for (course in resp.courses) {
                for (ls in course.lessons) {
                    // Lessons with blank titles are skipped so navTitle falls through to the next
                    // source; a repeated lessonId keeps the last title seen.
                    if (ls.lessonTitle.isNotEmpty()) map[ls.lessonId] = ls.lessonTitle
                }
            }
            if (map.isNotEmpty()) lessonTitles = map
        } catch (_: Exception) { /* 忽略，导航标题有 fallback */ }
    }

    /** 加载课程详情（categoryId "14" 走 Keyboard 路由；否则走 LessonDetail；contentType=13 降级 Keyboard） */
    suspend fun load() {
        // Previous state is cleared first so the UI sees no lesson and no failure while the
        // request runs; forceKeyboardTyping would otherwise carry over from the last lesson.
        loadFailed = false
        lesson = null
        forceKeyboardTyping = false

        try {
            // categoryId "14" skips lessonDetail and loads lessonDetailPlus directly in keyboard
            // mode.
            if (categoryId == "14") {
                lesson = CourseService.lessonDetailPlus(lessonId = lessonId)
                forceKeyboardTyping = true
            } else {
                val l = CourseService.lessonDetail(lessonId = lessonId, chapterId = chapterId)
                // A detail reporting contentType 13 is fetched again through lessonDetailPlus, and
                // that result replaces it.
                if (l.contentType == 13) {
                    lesson = CourseService.lessonDetailPlus(lessonId = lessonId)
                    forceKeyboardTyping = true
                } else {
                    lesson = l
                }
            }
        } catch (_: Exception) {
            // lesson stays null, so navTitle can still use lessonTitles or the route title.
            loadFailed = true
        }
        // Runs after success or failure, since navTitle can use the titles even when the detail
        // failed.
        loadLessonTitlesIfNeeded()
    }

    // MARK: - 暂停

    fun togglePause() { isPaused = !isPaused }

    // MARK: - 刷新课程（重置所有计时与状态，不拉取新数据）

    /** 重置进度、暂停状态与统计 */
    fun refreshLesson() {
        // refreshPulse only grows; observers can key on it to restart their own timers and input,
        // because this method fetches nothing.
        refreshPulse += 1
        isPaused = false
        progress = 0
        statistics = PracticeStatistics()
    }

    // MARK: - startPractice

    /** 开始计时 */
    fun startPractice() { isStarted = true }

    // MARK: - 统计上报

    /** 上报统计快照 */
    fun reportStatistics(stats: PracticeStatistics) {
        statistics = stats
    }

    /** 上报进度，限制在 0..100 */
    fun reportProgress(value: Int) {
        // E.g. 130 becomes 100 and -5 becomes 0.
        progress = value.coerceIn(0, 100)
    }

    // MARK: - 提交

    /** 分路：测速提交路径 / 普通练习提交 + 达标反馈组装。isSubmitting 防重。 */
    suspend fun handleSubmit() {
        // 防重复提交
        if (isSubmitting) return
        // Set before hideKeyboard suspends, so a second tap while it or the request is pending
        // returns at once.
        isSubmitting = true
        hideKeyboard?.invoke()
        try {
            // 测速路径提交（from == "speed-test"）
            if (from == "speed-test" && speedTestType != null) {
                try {
                    val resp = PracticeService.submitSpeedTest(
                        lessonId = lessonId,
                        accuracy = statistics.accuracy,
                        speed = statistics.speed,
                        duration = statistics.duration,
                        type = speedTestType,
                    )

                    // A failed refresh is ignored so the reply is still shown; when it succeeds,
                    // the totalPoints fallback below reads the refreshed total.
                    try { UserStore.refreshUserInfo() } catch (_: Exception) {}

                    pointsAwarded = resp.creditCurrent ?: 15
                    totalPoints = resp.creditTotal ?: UserStore.userInfo.creditTotal
                    showTestFeedback = true
                } catch (_: Exception) {
                    ToastCenter.show("提交失败，请重试")
                }
                // Returns whether or not the request succeeded, so a speed test never goes through
                // submitPractice.
                return
            }

            // 普通练习提交
            val l = lesson ?: return
            try {
                val resp = PracticeService.submitPractice(
                    lessonId = lessonId,
                    chapterId = l.chapterId,
                    duration = statistics.duration,
                    speed = statistics.speed,
                    accuracy = statistics.accuracy,
                )

                // All three bounds are strict; e.g. with maxDuration 60, minSpeed 30 and
                // minAccuracy 90, a run of 59, 31, 91 passes, but a speed of exactly 30 fails.
                val passed = (statistics.duration < l.maxDuration
                    && statistics.speed > l.minSpeed
                    && statistics.accuracy > l.minAccuracy)

                // feedback is set only after the request succeeds; missing credit fields become 0
                // here, not 15 as on the speed-test path.
                feedback = PracticeFeedbackData(
                    lessonId = lessonId,
                    speed = statistics.speed,
                    accuracy = statistics.accuracy,
                    duration = statistics.duration,
                    creditTotal = resp.creditTotal ?: 0,
                    creditCurrent = resp.creditCurrent ?: 0,
                    isSuccess = if (passed) 1 else 0,
                    minAccuracy = l.minAccuracy,
                    minSpeed = l.minSpeed,
                    maxDuration = l.maxDuration,
                    nextLessonId = l.nextLessonId,
                    contentType = l.contentType,
                    from = from,
                    categoryId = categoryId,
                    packageName = packageName,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of showing a failure
                // toast.
                throw e
            } catch (_: Exception) {
                ToastCenter.show("提交失败，请重试")
            }
        } finally {
            // Cleared on each exit from the try, including the early returns and a rethrown
            // cancellation, so a later tap can submit again.
            isSubmitting = false
        }
    }

    // MARK: - 重试当前关

    /** 重置反馈 → refreshLesson → 重新 load */
    suspend fun retrySameLesson() {
        // Closes both result views and restarts timing before load clears lesson and fetches the
        // same lessonId again.
        feedback = null
        showTestFeedback = false
        isStarted = false
        refreshLesson()
        load()
    }

    // MARK: - 下一关

    /**
     * 拉取下一关 LessonDetail → isLocked 弹 VIP / 否则就地切换到下一关。
     */
    suspend fun goNextLesson(nextLessonId: String) {
        // An empty id means there is no next lesson.
        if (nextLessonId.isEmpty()) {
            ToastCenter.show("已经是最后一关了哦")
            return
        }
        try {
            val next = CourseService.lessonDetail(lessonId = nextLessonId)
            // A locked lesson only raises the VIP modal; the current lesson and its feedback stay
            // as they are.
            if (next.isLocked) {
                showVipModal = true
                return
            }
            // ContentType=13 → LessonDetailPlus, fetched before the switch so that its failure
            // also leaves the current lesson in place.
            val plus = if (next.contentType == 13) CourseService.lessonDetailPlus(lessonId = nextLessonId) else null
            // 就地切换
            lessonId = nextLessonId
            // The next detail was fetched without a chapter, so later loads ask without one too.
            chapterId = null
            // The route title belongs to the previous lesson.
            lessonTitleParam = null
            feedback = null
            isStarted = false
            refreshLesson()
            // Unlike load, this never checks categoryId "14", so keyboard mode follows only the
            // next lesson's contentType.
            if (plus != null) {
                lesson = plus
                forceKeyboardTyping = true
            } else {
                lesson = next
                forceKeyboardTyping = false
            }
        } catch (_: Exception) {
            // Any failure, including the lessonDetailPlus fetch, happens before lessonId changes,
            // so the engine keeps the current lesson.
            ToastCenter.show("获取课程信息失败")
        }
    }

    // MARK: - reLaunchKeyboardLesson

    /**
     * 更新 lessonId → refreshLesson → 重新 load
     */
    suspend fun reLaunchKeyboardLesson(newLessonId: String) {
        // Unlike goNextLesson, nothing is fetched before switching; a failed load shows through
        // loadFailed instead of a toast.
        lessonId = newLessonId
        chapterId = null
        feedback = null
        isStarted = false
        lessonTitleParam = null
        refreshLesson()
        // load() clears the lesson, which removes the view whose scope called this: finish the load regardless.
        withContext(NonCancellable) { load() }
    }
}
