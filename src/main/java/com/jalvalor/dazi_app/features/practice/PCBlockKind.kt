/*
 * Block kinds; PCBlock.visualWidth maps each one to a width.
 */
package com.jalvalor.dazi_app.features.practice

enum class PCBlockKind { ENTER_KEY, LINE_BREAK, TAB, SINGLE, REGULAR }
