package com.jalvalor.dazi_app.features.practice

suspend fun submitWithContinue(
    model: PinyinPCModel,
    onSubmitContinue: suspend () -> Unit,
) {
    // The flag is set before the hook runs and cleared only after it returns.
    model.isSubmitting = true
    onSubmitContinue()
    model.isSubmitting = false
}
