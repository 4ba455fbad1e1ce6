/*
 * Helpers shared by the Robolectric tests: starting a ShopStub, launching MainActivity, waiting,
 * and reading or clicking views by id. waitFor is where tests meet the app's threads: they act on
 * the main thread, then spin the main looper until a view condition holds.
 */
package com.quadenex.app

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quadenex.stubs.ShopStub
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val DEMO = "demo@quadenex.test"

/** The shop stand-in with its own data on a free local port, with ShopApi pointed at it. */
fun startShop(): ShopStub = ShopStub(Paths.get("stubs/shop/accounts.txt")).apply {
    // Port 0 lets the OS pick a free port, which baseUrl reads back.
    start(0)
    System.setProperty("shop.baseUrl", baseUrl())
}

/**
 * setup takes the activity through create, start and resume, so its views exist on return.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper until [done] holds, while the app's background threads work. */
fun waitFor(done: () -> Boolean) {
    // After ten seconds check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs what background threads posted to the main looper, so their results reach the views
        // before done is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

fun MainActivity.rows(): List<View> =
    findViewById<LinearLayout>(R.id.nodeListContainer).let { list -> (0 until list.childCount).map(list::getChildAt) }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.logIn(email: String = DEMO, password: String = "demo-pass") {
    findViewById<TextView>(R.id.emailInput).text = email
    findViewById<TextView>(R.id.passwordInput).text = password
    click(R.id.loginButton)
    // Returns once the login button is enabled again, taken as the end of the login request.
    waitFor { findViewById<View>(R.id.loginButton).isEnabled }
}
