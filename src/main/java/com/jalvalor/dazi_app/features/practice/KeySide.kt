/*
 * Declares a two-constant enum whose only values are LEFT and RIGHT.
 */
package com.jalvalor.dazi_app.features.practice

enum class KeySide { LEFT, RIGHT }
