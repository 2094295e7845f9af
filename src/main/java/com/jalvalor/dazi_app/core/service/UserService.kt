/*
 * Exposes the user, login, binding, membership and order endpoints as suspend functions on a
 * stateless object. Each function builds a request body, calls ApiClient.request with a path, an
 * ApiBase (GO or PHP), an HTTP method, the body, null, false and a serializer, then returns the
 * decoded value. Optional arguments become body keys only when they are non-null. Responses decode
 * into the nested @Serializable classes, whose defaults fill in any keys the response leaves out.
 * The object holds no fields, so the calls can come in any order.
 */
package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.EmptyData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * 用户/会员/订单服务层。
 * - 手机号、微信登录，微信绑定（查询绑定状态见 [identityProfile]）
 * - 个人信息编辑、注销账号（见 [updateUserInfo]、[deleteAccount]）
 * - 会员/VIP、SKU 列表、订单（见下方）
 */
object UserService {

    // ─── 登录 ───

    /** 微信登录；可传邀请人 [invitedByUid] */
    suspend fun wxLogin(code: String, invitedByUid: String? = null): LoginResponse {
        // The map is typed Any so later keys can hold other value types. The type key is always
        // "app", matching bindWechat.
        val body = mutableMapOf<String, Any>("code" to code, "type" to "app")
        // When invitedByUid is null the invited_by_uid key is left out entirely rather than sent
        // as null.
        invitedByUid?.let { body["invited_by_uid"] = it }
        // This is the only login path sent to the GO base. The answer decodes into the same
        // LoginResponse that login returns.
        return ApiClient.request("/v1/mp/wx-login", ApiBase.GO, "POST", body, null, false, LoginResponse.serializer())
    }

    /** 手机号登录（PHP）。[code]、[password] 仅在非空时提交，[invitedByUid] 为邀请人 */
    suspend fun login(phone: String, type: Int, role: Int, code: String?,
                      password: String?, invitedByUid: String? = null): LoginResponse {
        // phone is a String while type and role are Ints, so the map must hold Any values.
        val body = mutableMapOf<String, Any>("phone" to phone, "type" to type, "role" to role)
        // code and password are added independently, so both, either or neither can be sent. For
        // example, login("p", 1, 2, "1234", null) posts the keys phone, type, role and code. An
        // empty string is not null, so it is still sent.
        code?.let { body["code"] = it }
        password?.let { body["password"] = it }
        invitedByUid?.let { body["invited_by_uid"] = it }
        // Both login paths return LoginResponse, so callers handle the token the same way
        // whichever path is used.
        return ApiClient.request("/mp/login", ApiBase.PHP, "POST", body, null, false, LoginResponse.serializer())
    }

    /** 发送短信验证码（PHP），[type] 仅在非空时提交 */
    suspend fun sendCode(phone: String, role: Int, type: Int? = null): SendCodeResponse {
        val body = mutableMapOf<String, Any>("phone" to phone, "role" to role)
        // type is sent only when given. Without it the body holds just phone and role.
        type?.let { body["type"] = it }
        return ApiClient.request("/mp/send-sms-code", ApiBase.PHP, "POST", body, null, false, SendCodeResponse.serializer())
    }

    // ─── 微信绑定（查询绑定状态见 identityProfile.wechat）───

    @Serializable
    data class IdentityProfile(
        @SerialName("user_id") val userId: Int = 0,
        val phone: Boolean = false,
        @SerialName("phone_num") val phoneNum: String = "",
        val wechat: Boolean = false,
        val apple: Boolean = false,
        val password: Boolean = false,
    )

    /** 获取当前身份的绑定状态（手机/微信/Apple/密码）及用户 id */
    suspend fun identityProfile(): IdentityProfile =
        ApiClient.request("/v1/user/info", ApiBase.GO, "GET", null, null, false, IdentityProfile.serializer())

    /** 当前登录用户绑定微信，[code] 为微信授权返回的 code */
    suspend fun bindWechat(code: String) {
        /**
         * The code comes from WeChat authorization, as in wxLogin. The EmptyData result is decoded
         * and then discarded.
         */
        ApiClient.request("/v1/user/bind-wechat", ApiBase.GO, "POST", mapOf("code" to code, "type" to "app"), null, false, EmptyData.serializer())
    }

    /** 当前登录用户解绑微信 */
    suspend fun unbindWechat() {
        // An empty map is passed as the POST body, not null; null is used only by the GET calls.
        ApiClient.request("/v1/user/unbind-wechat", ApiBase.GO, "POST", emptyMap<String, Any>(), null, false, EmptyData.serializer())
    }

    // ─── 个人信息编辑、注销账号 ───

    /**
     * PHP 设置账号信息（修改昵称、头像、手机号），只提交非空字段。
     */
    suspend fun updateUserInfo(
        nickname: String? = null,
        avatar: String? = null,
        phone: String? = null,
    ) {
        // Every field here is a String, so the map is typed String. If all three arguments are
        // null, the body is empty and the request is still sent.
        val body = mutableMapOf<String, String>()
        nickname?.let { body["nickname"] = it }
        avatar?.let { body["avatar"] = it }
        phone?.let { body["phone"] = it }
        // A nickname, avatar or phone passed as an empty string is still submitted, because only
        // null is skipped.
        ApiClient.request("/user/set-account-info", ApiBase.PHP, "POST", body, null, false, EmptyData.serializer())
    }

    /**
     * PHP 注销账号。验证码验证传 [code]，密码验证传 [password]。
     */
    suspend fun deleteAccount(code: String? = null, password: String? = null) {
        // This code requires neither argument. Passing both sends both keys, and passing none
        // posts an empty body.
        val body = mutableMapOf<String, String>()
        code?.let { body["code"] = it }
        password?.let { body["password"] = it }
        // Any server rejection surfaces from ApiClient.request; this function adds no handling of
        // its own.
        ApiClient.request("/user/delete-account", ApiBase.PHP, "POST", body, null, false, EmptyData.serializer())
    }

    // ─── 会员 / VIP ───

    /** 练习历史（PHP） */
    suspend fun practiceHistory(): List<PracticeHistoryItem> =
        ApiClient.request("/mp/practice-history", ApiBase.PHP, "POST", emptyMap<String, Any>(), null, false, ListSerializer(PracticeHistoryItem.serializer()))

    /**
     * Each field is decoded through a Flexible serializer matching its Kotlin type. A key missing
     * from the response takes the default shown, such as 0.0 for accuracy.
     */
    @Serializable
    data class PracticeHistoryItem(
        @SerialName("lesson_id") @Serializable(FlexibleStringSerializer::class) val lessonId: String = "",
        @SerialName("lesson_title") @Serializable(FlexibleStringSerializer::class) val lessonTitle: String = "",
        @Serializable(FlexibleDoubleSerializer::class) val duration: Double = 0.0,
        @Serializable(FlexibleDoubleSerializer::class) val speed: Double = 0.0,
        @Serializable(FlexibleDoubleSerializer::class) val accuracy: Double = 0.0,
        @SerialName("practice_total") @Serializable(FlexibleIntSerializer::class) val practiceTotal: Int = 0,
        @SerialName("credit_total") @Serializable(FlexibleIntSerializer::class) val creditTotal: Int = 0,
        @SerialName("practice_time") @Serializable(FlexibleStringSerializer::class) val practiceTime: String = "",
    )

    /** SKU 列表（PHP） */
    suspend fun skuList(): List<Sku> =
        ApiClient.request("/mp/sku-list", ApiBase.PHP, "POST", emptyMap<String, Any>(), null, false, ListSerializer(Sku.serializer()))

    /**
     * price and originalPrice are Doubles and period is an Int. iosProductId defaults to an empty
     * string when absent, so callers cannot tell a missing id from a blank one.
     */
    @Serializable
    data class Sku(
        @SerialName("sku_id") @Serializable(FlexibleIntSerializer::class) val skuId: Int = 0,
        @Serializable(FlexibleStringSerializer::class) val title: String = "",
        @SerialName("sku_name") @Serializable(FlexibleStringSerializer::class) val skuName: String = "",
        @Serializable(FlexibleStringSerializer::class) val details: String = "",
        @Serializable(FlexibleDoubleSerializer::class) val price: Double = 0.0,
        @SerialName("original_price") @Serializable(FlexibleDoubleSerializer::class) val originalPrice: Double = 0.0,
        @Serializable(FlexibleIntSerializer::class) val period: Int = 0,
        @SerialName("ios_product_id") @Serializable(FlexibleStringSerializer::class) val iosProductId: String = "",
        @Serializable(FlexibleIntSerializer::class) val status: Int = 0,
    )

    /** 创建订单（PHP） */
    suspend fun createOrder(skuId: Int): OrderInfo =
        ApiClient.request("/order/create-order", ApiBase.PHP, "POST", mapOf("sku_id" to skuId), null, false, OrderInfo.serializer())

    /** 上报支付宝支付结果（PHP） */
    suspend fun alipayNotify(orderId: String, tradeNo: String, rawData: String): PayVerifyResult =
        ApiClient.request("/order/alipay-notify", ApiBase.PHP, "POST", mapOf(
            "order_id" to orderId,
            "trade_no" to tradeNo,
            "raw_data" to rawData,
        ), null, false, PayVerifyResult.serializer())

    /**
     * Returned by createOrder. skuName and details are plain nullable Strings without Flexible
     * serializers, unlike the non-null fields of Sku and OrderListItem, so an absent key yields
     * null here. alipayInfo is the string the caller works with next, and it defaults to empty.
     */
    @Serializable
    data class OrderInfo(
        @SerialName("order_id") @Serializable(FlexibleStringSerializer::class) val orderId: String = "",
        @SerialName("sku_id") @Serializable(FlexibleIntSerializer::class) val skuId: Int = 0,
        @Serializable(FlexibleIntSerializer::class) val status: Int = 0,
        @SerialName("sku_name") val skuName: String? = null,
        val details: String? = null,
        @Serializable(FlexibleDoubleSerializer::class) val price: Double = 0.0,
        @Serializable(FlexibleIntSerializer::class) val type: Int = 0,
        @SerialName("alipay_info") @Serializable(FlexibleStringSerializer::class) val alipayInfo: String = "",
    )

    /**
     * Both fields are nullable Strings. status is a String here, while OrderInfo.status is an Int
     * read through FlexibleIntSerializer.
     */
    @Serializable
    data class PayVerifyResult(
        @SerialName("order_id") val orderId: String? = null,
        val status: String? = null,
    )

    // ─── 订单列表 ───

    /**
     * 订单列表（PHP），GET /order/order-list。
     */
    suspend fun orderList(): List<OrderListItem> =
        ApiClient.request("/order/order-list", ApiBase.PHP, "GET", null, null, false, ListSerializer(OrderListItem.serializer()))

    /** 订单列表项（服务端的 `id` 行号映射为 [rowId]） */
    @Serializable
    data class OrderListItem(
        @SerialName("id") @Serializable(FlexibleIntSerializer::class) val rowId: Int = 0,
        @SerialName("order_id") @Serializable(FlexibleStringSerializer::class) val orderId: String = "",
        @SerialName("sku_name") @Serializable(FlexibleStringSerializer::class) val skuName: String = "",
        @Serializable(FlexibleStringSerializer::class) val details: String = "",
        @Serializable(FlexibleDoubleSerializer::class) val price: Double = 0.0,
        @Serializable(FlexibleStringSerializer::class) val status: String = "",
        @Serializable(FlexibleIntSerializer::class) val type: Int = 0,
        @SerialName("created_at") @Serializable(FlexibleStringSerializer::class) val createdAt: String = "",
    )

    // ─── 邀请列表 ───

    /** 邀请列表 */
    suspend fun invitationList(): List<InvitationItem> =
        ApiClient.request("/mp/invitation-list", ApiBase.PHP, "POST", emptyMap<String, Any>(), null, false, ListSerializer(InvitationItem.serializer()))

    /**
     * accessToken defaults to an empty string when the key is absent, and role stays null if the
     * server omits it.
     */
    @Serializable
    data class LoginResponse(
        @SerialName("access_token") val accessToken: String = "",
        val role: Int? = null,
    )

    /**
     * verifyId is null when the response has no verify_id key.
     */
    @Serializable
    data class SendCodeResponse(@SerialName("verify_id") val verifyId: String? = null)

    /**
     * Unlike the other list items, these fields use plain types with no Flexible serializers, so
     * each value is decoded with its declared type as is.
     */
    @Serializable
    data class InvitationItem(
        val id: Int = 0,
        val avatar: String = "",
        val nickname: String = "",
        @SerialName("created_at") val createdAt: String = "",
    )
}
