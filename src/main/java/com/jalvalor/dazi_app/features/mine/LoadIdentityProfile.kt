/*
 * Fetches the identity profile with a GET request and writes it into Compose state that readers
 * observe.
 */
package com.jalvalor.dazi_app.features.mine

import androidx.compose.runtime.MutableState
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.service.UserService
import kotlinx.serialization.builtins.nullable

internal suspend fun loadIdentityProfile(profileState: MutableState<UserService.IdentityProfile?>) {
    try {
        val profile = ApiClient.request(
            "/v1/user/info",
            ApiBase.GO,
            "GET",
            null,
            null,
            true,
            UserService.IdentityProfile.serializer().nullable
        )
        // A null decoded result clears the state, while any exception skips this line and leaves
        // the old value in place.
        profileState.value = profile
    } catch (e: Exception) {
    }
}
