package com.jalvalor.dazi_app.features.pk

/** 判定态。 */
enum class PKInputState {
    /**
     * NORMAL carries no verdict; CORRECT and WRONG are the two verdicts.
     */
    NORMAL,
    CORRECT,
    WRONG,
}
