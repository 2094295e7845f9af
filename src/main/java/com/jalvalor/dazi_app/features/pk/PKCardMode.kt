/*
 * Two card modes, SINGLE and DOUBLE, with no behaviour attached here.
 */
package com.jalvalor.dazi_app.features.pk

enum class PKCardMode {
    SINGLE,
    DOUBLE,
}
