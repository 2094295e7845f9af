package com.jalvalor.dazi_app.features.practice

/** 手选择：左手 / 右手 / 双手 */
enum class HandSelect { LEFT, RIGHT, BOTH }
