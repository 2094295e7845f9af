/*
 * Posts an empty map to fetch user info and hands the decoded result to UserStore, returning
 * nothing to the caller.
 */
package com.jalvalor.dazi_app.features.mine

import com.jalvalor.dazi_app.core.model.UserInfo
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.session.UserStore

internal suspend fun loadUserInfo() {
    try {
        val info = ApiClient.request(
            "/mp/user-info",
            ApiBase.PHP,
            "POST",
            emptyMap(),
            null,
            true,
            UserInfo.serializer()
        )
        // Skipped on any exception, so UserStore keeps its prior data.
        UserStore.applyUserInfo(info)
    } catch (e: Exception) {
    }
}
