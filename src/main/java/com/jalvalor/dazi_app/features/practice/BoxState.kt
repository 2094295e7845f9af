/*
 * Five states a box can take, with no behavior attached.
 */
package com.jalvalor.dazi_app.features.practice

enum class BoxState { PENDING, CORRECT, ERROR, BACK, CURRENT }
