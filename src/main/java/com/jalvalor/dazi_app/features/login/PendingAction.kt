/*
 * Enumerates two login actions: by phone or through WeChat.
 */
package com.jalvalor.dazi_app.features.login

enum class PendingAction {
    PHONE_LOGIN,

    WECHAT_LOGIN
}
