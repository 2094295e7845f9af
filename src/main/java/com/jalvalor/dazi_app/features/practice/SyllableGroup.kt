package com.jalvalor.dazi_app.features.practice

/** 一组音节行，以 key 标识 */
internal data class SyllableGroup(val key: String, val rows: List<SyllableRow>)
