/*
 * Calls ShopApi's parsing and error mapping directly on JSON and strings, with no server, pinning
 * the message texts MainActivity shows.
 */
package com.quadenex.app

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules under log in and refresh: ShopApi's replies and error texts. */
class ShopApiTest {

    @Test fun parseUserInfoRejectsFailuresAndMissingToken() {
        val failed = assertThrows(ShopApi.ApiException::class.java) {
            ShopApi.parseUserInfo(JSONObject("""{"ok":false,"error":"invalid token"}"""))
        }
        assertEquals("登录已失效，请重新登录", failed.message)
        // A reply claiming ok but lacking a token fails with JSONException, not ApiException.
        assertThrows(JSONException::class.java) { ShopApi.parseUserInfo(JSONObject("""{"ok":true}""")) }
    }

    @Test fun parseUserInfoReadsANullPlanAsNoPlan() {
        assertNull(ShopApi.parseUserInfo(JSONObject("""{"ok":true,"token":"t","plan_name":null}""")).planName)
    }

    /**
     * A text holding both phrases gets the bad-credentials message, so that match is tried first;
     * blank input gives the generic network text and an unknown one passes through unchanged.
     */
    @Test fun friendlyErrorFirstMatchWins() {
        assertEquals("邮箱或密码错误", ShopApi.friendlyError("too many failed logins / invalid email or password"))
        assertEquals("登录失败次数过多，请 15 分钟后再试", ShopApi.friendlyError("too many failed logins"))
        assertEquals("请输入邮箱和密码", ShopApi.friendlyError("missing email or password"))
        assertEquals("网络请求失败", ShopApi.friendlyError(" "))
        assertEquals("HTTP 502", ShopApi.friendlyError("HTTP 502"))
    }
}
