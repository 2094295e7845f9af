/*
 * Lists the two kinds of small practice button: READ and SPELL.
 */
package com.jalvalor.dazi_app.features.practice

enum class PracticeSmallButtonKind { READ, SPELL }
