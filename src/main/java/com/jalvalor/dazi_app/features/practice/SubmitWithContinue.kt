package com.jalvalor.dazi_app.features.practice

suspend fun submitWithContinue(
    model: PinyinPCModel,
    onSubmitContinue: suspend () -> Unit,
) {
    // The flag is set before the hook runs and cleared once it returns, fails or is cancelled.
    model.isSubmitting = true
    try {
        onSubmitContinue()
    } finally {
        model.isSubmitting = false
    }
}
