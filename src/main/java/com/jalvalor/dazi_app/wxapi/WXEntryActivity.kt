package com.jalvalor.dazi_app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jalvalor.dazi_app.features.login.WechatAuth
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信回调入口：把 intent 交给 WechatAuth，授权结果（SendAuth.Resp）转给 WechatAuth.onAuthResp。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatAuth.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        WechatAuth.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) WechatAuth.onAuthResp(resp)
        finish()
    }
}
