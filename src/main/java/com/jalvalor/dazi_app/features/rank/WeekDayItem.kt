package com.jalvalor.dazi_app.features.rank

import java.util.Calendar

/** 周打卡条中的一天：星期名、日期号、是否今天、是否已打卡。 */
data class WeekDayItem(
    val label: String,
    val day: Int,
    val isToday: Boolean,
    val checked: Boolean,
)

/**
 * This week, Monday first as in RankCalendarScreen. A day is checked when its "yyyy-MM-dd"
 * (rankDateString) is in checkinDates, the server's month_checkin_dates.
 */
fun makeWeekDays(checkinDates: List<String>): List<WeekDayItem> {
    val cal = Calendar.getInstance()
    val today = rankDateString(cal.time)
    cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    return listOf("一", "二", "三", "四", "五", "六", "日").map { label ->
        val date = rankDateString(cal.time)
        WeekDayItem(label, cal.get(Calendar.DAY_OF_MONTH), date == today, date in checkinDates)
            .also { cal.add(Calendar.DAY_OF_MONTH, 1) }
    }
}
