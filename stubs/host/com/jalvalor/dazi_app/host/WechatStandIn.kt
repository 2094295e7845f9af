/*
 * install registers the package with the signature constant read from the OpenSDK itself, so the
 * SDK's checks pass. approve then wraps the reply in the SDK's envelope and hands it to
 * WXEntryActivity.
 */
package com.jalvalor.dazi_app.host

// Stand-in for the WeChat app (not part of the app): no WeChat is installed here. It puts a package in its place,
// with the signature and SDK level that the OpenSDK checks, and answers the app's sign-in request as WeChat does,
// through the app's WXEntryActivity. Used by the start (Host's `wechat` command) and by LoginFlowTest.

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.jalvalor.dazi_app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.tencent.mm.opensdk.channel.a.a as WxChannel

object WechatStandIn {
    const val PACKAGE = "com.tencent.mm"

    fun install() {
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        val info = PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(cert))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** The user approves [request] (the app's SendAuth.Req sent to WeChat): WeChat answers with [code]. */
    fun approve(request: Intent, code: String) {
        val req = SendAuth.Req(request.extras)
        // The request is always granted with errCode 0. WeChat would first show its authorisation
        // page and could answer with a denial or a cancel.
        val resp = SendAuth.Resp().apply { errCode = 0; this.code = code; state = req.state }
        // The response plus the OpenSDK's envelope extras and checksum.
        val content = "weixin://sendresp"
        val extras = Bundle().apply {
            resp.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
            putString("_mmessage_content", content)
            putInt(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            putString("_mmessage_appPackage", PACKAGE)
            putByteArray("_mmessage_checksum", WxChannel.a(content, Build.SDK_INT, PACKAGE))
            putInt("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH)
        }
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(WXEntryActivity::class.java, Intent(app, WXEntryActivity::class.java).putExtras(extras)).create()
    }
}
