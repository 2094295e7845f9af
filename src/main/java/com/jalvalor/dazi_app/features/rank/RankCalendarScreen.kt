/*
 * Draws a check-in calendar screen: two summary cards plus a Monday-first month grid whose cells
 * mark checked, past and today days. Check-in stats load once into produceState, starting as null,
 * and a failed load also leaves null through getOrNull. The viewed year and month live in two
 * remembered int states. The arrow buttons change them through changeMonth, and each change
 * rebuilds the first-day Calendar and the grid. For every day, isChecked, isToday and isPast
 * compare the viewed month with the base year and month captured on first composition, and
 * CalendarDayCell turns the three flags into a drawn cell.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.core.design.CDN
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.RankService
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import java.util.Calendar

/**
 * 打卡记录页面：渐变背景 + 顶部导航 + 两张统计卡片 + 月历卡片。
 * - 已打卡为实心金圈，过去和今天为金色虚线圈，今天显示「今」字。
 */
@Composable
fun RankCalendarScreen() {
    // 本月打卡数据（/mp/checkin-stats）：已打卡日取自 "yyyy-MM-dd" 的日号；今日取本机日期
    val stats = produceState<RankService.CheckinStats?>(null) { value = loadCheckinStats().getOrNull() }.value
    // Keeps only the text after the last dash, so an entry ending in "-07" becomes 7. Entries with
    // an unparseable tail are dropped, and duplicates collapse in the set. Because only the day
    // number survives, these values mean something only against the base month, which isChecked
    // enforces.
    val checkedDays = stats?.monthCheckinDates.orEmpty().mapNotNull { it.substringAfterLast("-").toIntOrNull() }.toSet()
    // The remembered instance is read once, so the base year, month and today stay fixed while
    // this composition lives, even across midnight.
    val now = remember { Calendar.getInstance() }
    val baseYear = now.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based; adding 1 gives the 1..12 range that changeMonth, the title and
    // the predicates all use.
    val baseMonth = now.get(Calendar.MONTH) + 1
    val today = now.get(Calendar.DAY_OF_MONTH)
    // 当前显示年/月（默认本月）
    val year = remember { mutableIntStateOf(baseYear) }
    val month = remember { mutableIntStateOf(baseMonth) }

    // 当月第一天
    val firstDayOfMonth = remember(year.intValue, month.intValue) {
        // Keyed on both states so every month switch rebuilds it. The month is shifted back to
        // zero-based, and the day is pinned to 1 so DAY_OF_WEEK below is the weekday of the first.
        Calendar.getInstance().apply {
            set(year.intValue, month.intValue - 1, 1)
        }
    }
    // DAY_OF_WEEK runs Sunday=1 to Saturday=7. Monday gives (2+5)%7=0 and Sunday gives (1+5)%7=6,
    // matching the Monday-first header.
    val weekIndex = (firstDayOfMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7 // 0=周一 ... 6=周日
    // getActualMaximum respects the month and leap year, giving 28, 29, 30 or 31.
    val maxDay = firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
    val daysInMonth = (1..maxDay).toList()
    // If the first falls on a Wednesday, weekIndex is 2, so two nulls precede day 1 and chunked(7)
    // later places day 1 in the third column.
    val daysWithOffset: List<Int?> = List(weekIndex) { null } + daysInMonth // 前导空位

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(hexColor("#FFF6BE"), hexColor("#F7F7F7"))
                )
            )
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部导航
        RankNavBar("打卡记录")
        // 滚动内容
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // 统计两卡片
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // While stats is null, either still loading or after a failed load, both cards
                // show 0.
                CalendarStatCard(
                    modifier = Modifier.weight(1f),
                    icon = CDN.img("daka.png"),
                    days = stats?.consecutiveDays ?: 0,
                    label = "连续打卡"
                )
                CalendarStatCard(
                    modifier = Modifier.weight(1f),
                    icon = CDN.img("daka1.png"),
                    days = stats?.monthCheckinDays ?: 0,
                    label = "本月打卡"
                )
            }
            // 月历卡片
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp, bottom = 40.dp) // 底部多留出空间，不顶边
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(24.dp)
            ) {
                // 月份切换
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The arrows do not limit how far back or forward the user can go.
                    Box(modifier = Modifier.size(32.dp).clickableNoRipple { changeMonth(month, year, -1) }, contentAlignment = Alignment.Center) {
                        RankArrowLeft()
                    }
                    Text(
                        text = "${year.intValue}年${month.intValue}月打卡记录",
                        color = hexColor("#333333"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Box(modifier = Modifier.size(32.dp).clickableNoRipple { changeMonth(month, year, +1) }, contentAlignment = Alignment.Center) {
                        RankArrowRight(hexColor("#cccccc"), 20.dp)
                    }
                }
                // 星期头部
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) {
                    // This order must stay Monday-first to match the weekIndex formula above.
                    listOf("一", "二", "三", "四", "五", "六", "日").forEach { d ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Text(text = d, color = hexColor("#666666"), fontSize = 14.sp)
                        }
                    }
                }
                // 日期行
                daysWithOffset.chunked(7).forEach { week ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    ) {
                        // Null entries only occur as leading blanks in the first week.
                        week.forEach { day ->
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                if (day != null) {
                                    // Checked and today marks only match in the current month.
                                    // Every other month shows no checks and no today.
                                    val checked = isChecked(baseYear, baseMonth, checkedDays, year, month, day)
                                    // Like isChecked, this is true only in the base month, so at
                                    // most one cell shows "今".
                                    val isToday = isToday(baseYear, baseMonth, today, year, month, day)
                                    // Unlike the other two flags, this is also true for every day
                                    // of earlier months.
                                    val isPast = isPast(baseYear, baseMonth, today, year, month, day)
                                    CalendarDayCell(
                                        day = day,
                                        checked = checked,
                                        today = isToday,
                                        past = isPast
                                    )
                                } else {
                                    // 占位，保证列宽
                                    Spacer(modifier = Modifier.size(40.dp))
                                }
                            }
                        }
                        // 填补短行
                        repeat(7 - week.size) {
                            // The last chunk may hold fewer than 7 entries. Weighted spacers keep
                            // its columns as wide as full rows. For example, a 31-day month
                            // starting on Sunday has 6+31=37 entries, so its last row gets 2 cells
                            // and 5 spacers.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps across year boundaries one step at a time: January with -1 becomes 0, then December of the
 * previous year. Both callers pass -1 or +1, which is the step size this single wrap handles.
 */
private fun changeMonth(month: androidx.compose.runtime.MutableIntState, year: androidx.compose.runtime.MutableIntState, delta: Int) {
    month.intValue += delta
    if (month.intValue < 1) {
        month.intValue = 12
        year.intValue -= 1
    } else if (month.intValue > 12) {
        month.intValue = 1
        year.intValue += 1
    }
}

/**
 * The check-in set holds bare day numbers, so it is consulted only when the viewed year and month
 * equal the base ones; every other month reports nothing checked.
 */
private fun isChecked(baseYear: Int, baseMonth: Int, checkedDays: Set<Int>, yearState: androidx.compose.runtime.MutableIntState, monthState: androidx.compose.runtime.MutableIntState, day: Int): Boolean {
    if (yearState.intValue == baseYear && monthState.intValue == baseMonth) {
        return checkedDays.contains(day)
    }
    return false
}

/**
 * Matches the day number against the captured today, but only in the base month, so the same day
 * number in other months is never marked.
 */
private fun isToday(baseYear: Int, baseMonth: Int, baseToday: Int, yearState: androidx.compose.runtime.MutableIntState, monthState: androidx.compose.runtime.MutableIntState, day: Int): Boolean {
    if (yearState.intValue == baseYear && monthState.intValue == baseMonth) {
        return day == baseToday
    }
    return false
}

/**
 * Returns false for any later month, true for every day of an earlier month, and compares days
 * only within the base month. With base month 5 and today 10, any day of month 4 is past, day 9 of
 * month 5 is past, and day 10 is not, since today gets its own flag.
 */
private fun isPast(baseYear: Int, baseMonth: Int, baseToday: Int, yearState: androidx.compose.runtime.MutableIntState, monthState: androidx.compose.runtime.MutableIntState, day: Int): Boolean {
    if (yearState.intValue > baseYear || (yearState.intValue == baseYear && monthState.intValue > baseMonth)) return false
    if (yearState.intValue < baseYear || (yearState.intValue == baseYear && monthState.intValue < baseMonth)) return true
    // 同年同月，今天之前为过去
    return day < baseToday
}

/**
 * The caller supplies a weighted modifier so the two cards split the row evenly. The shadow is
 * applied before the background, so it follows the same 20dp rounded shape beneath the white
 * surface. The icon string is loaded by Coil's AsyncImage as an image model, and the count is
 * shown as "N 天".
 */
@Composable
private fun CalendarStatCard(
    modifier: Modifier,
    icon: String,
    days: Int,
    label: String
) {
    Column(
        modifier = modifier
            .shadow(6.dp, RoundedCornerShape(20.dp), ambientColor = Color.Black.copy(alpha = 0.05f), spotColor = Color.Black.copy(alpha = 0.05f))
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            AsyncImage(
                model = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "$days 天",
                color = hexColor("#333333"),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            modifier = Modifier.padding(start = 4.dp),
            color = hexColor("#999999"),
            fontSize = 14.sp
        )
    }
}

/**
 * A checked day gets a filled gold circle, which takes precedence over the dashed ring used for
 * past days and today. Text is dark for checked, today or past days and gray for future unchecked
 * days, and bold only when checked.
 */
@Composable
internal fun CalendarDayCell(day: Int, checked: Boolean, today: Boolean, past: Boolean) {
    // 普通（未来且未打卡）日期用灰色字
    val textColor = if (checked || today || past) hexColor("#333333") else hexColor("#999999")
    val fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal
    Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center
    ) {
        // 背景圈 / 边框
        Box(
            modifier = Modifier
                .size(32.dp)
                .drawBehind {
                    if (checked) {
                        // 打卡：实心金圈
                        drawCircle(color = hexColor("#FFD700"))
                    } else if (past || today) {
                        // 过去/今日：金边虚线
                        drawCircle(
                            color = hexColor("#FFD700"),
                            radius = size.minDimension / 2 - 1.5f.dp.toPx()/2,
                            style = Stroke(
                                width = 1.5f.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(3f.dp.toPx(), 2f.dp.toPx()), 0f
                                )
                            )
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Today replaces its number with "今" but keeps the checked styling when also checked.
            val tx = if (today) "今" else day.toString()
            Text(text = tx, color = textColor, fontSize = 14.sp, fontWeight = fontWeight)
        }
    }
}
