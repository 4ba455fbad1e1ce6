/*
 * The login session kept across launches in SharedPreferences: the token, the last email (kept
 * after logout so the login screen can prefill it), the last subscription text that parsed, and
 * the name of the selected node.
 */
package com.quadenex.app

import android.content.Context

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var userEmail: String?
        get() = prefs.getString("user_email", null)
        set(value) = prefs.edit().putString("user_email", value).apply()

    var cachedSubscription: String?
        get() = prefs.getString("cached_subscription", null)
        set(value) = prefs.edit().putString("cached_subscription", value).apply()

    var selectedNodeName: String?
        get() = prefs.getString("selected_node_name", null)
        set(value) = prefs.edit().putString("selected_node_name", value).apply()

    /** Drops everything but the email. */
    fun clearSession() {
        prefs.edit()
            .remove("token")
            .remove("cached_subscription")
            .remove("selected_node_name")
            .apply()
    }
}
