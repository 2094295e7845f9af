/*
 * Lists the PK waiting view's three states, declared in the order INIT, WAITING, OK.
 */
package com.jalvalor.dazi_app.features.pk

enum class PKWaitingStatus {
    INIT,
    WAITING,
    OK
}
