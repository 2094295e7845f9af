/*
 * Lists the two login methods: phone number or password.
 */
package com.jalvalor.dazi_app.features.login

enum class LoginType { PHONE, PASSWORD }
