/*
 * The four tabs; AppRouter keeps one navigation stack for each value.
 */
package com.jalvalor.dazi_app.app

enum class AppTab { TYPING, PINYIN, RANK, MINE }
