package com.jalvalor.dazi_app.features.pk

/**
 * Private to this file, so no other file can reference these stages.
 */
private enum class PKReadyStage { HIDDEN, READY, GO }
