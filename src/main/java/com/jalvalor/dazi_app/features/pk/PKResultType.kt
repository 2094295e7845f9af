package com.jalvalor.dazi_app.features.pk

/**
 * Visible only in this file; PKResult.Kind holds the same three outcomes publicly.
 */
private enum class PKResultType { VICTORY, DEFEAT, DRAW }
