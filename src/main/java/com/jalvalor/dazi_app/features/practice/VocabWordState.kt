/*
 * Enumerates the three states a vocabulary word can be marked with.
 */
package com.jalvalor.dazi_app.features.practice

enum class VocabWordState {
    NONE,
    CORRECT,
    WRONG
}
