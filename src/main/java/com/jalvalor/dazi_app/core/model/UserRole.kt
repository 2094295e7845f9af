package com.jalvalor.dazi_app.core.model

/** 用户类型：1 普通 / 2 老师 / 3 学生。 */
object UserRole {
    /**
     * Plain Int codes. Changing a value changes which role matches.
     */
    const val NORMAL = 1
    const val TEACHER = 2
    const val STUDENT = 3
}
