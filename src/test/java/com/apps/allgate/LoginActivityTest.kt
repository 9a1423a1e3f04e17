/*
 * Robolectric tests cover LoginActivity, the app's launcher screen. A phone number entered twice
 * and matching is saved with a random six-digit number, and BrowserActivity then starts with both
 * values as extras. An empty or mismatched entry keeps the user on the form and saves nothing. A
 * user with both values already stored is forwarded at once. The tests rely on each one starting
 * with empty preferences, as Robolectric gives each test a fresh application.
 */
package com.apps.allgate

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * The same file and keys that BrowserActivity's sign-out clears.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Fills both fields on a fully set-up activity and clicks login, returning the activity so
     * callers can check what it started.
     */
    private fun signIn(phone: String, confirmPhone: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.idEditText).setText(phone)
        activity.findViewById<EditText>(R.id.confirmIdEditText).setText(confirmPhone)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun signInSavesTheNumberAndOpensTheBrowser() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)

        // Spaces around the first entry are trimmed before comparing and saving, so this matches
        // the plain number.
        val activity = signIn(" 01012345678 ", "01012345678")

        assertEquals("01012345678", prefs.getString("login", null))
        val number = prefs.getInt("randomNumber", -1)
        // The number is random, so only its range can be checked; it is passed as its decimal
        // string in the num extra.
        assertTrue(number in 100000..999999)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals("01012345678", started.getStringExtra("phone"))
        assertEquals(number.toString(), started.getStringExtra("num"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInChecksBothEntries() {
        // An empty confirmation entry gives a toast and starts nothing.
        val empty = signIn("01012345678", "")
        assertEquals("휴대폰번호를 입력해주세요!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)

        // A non-empty but different entry shows the error text and leaves the preferences
        // untouched.
        val different = signIn("01012345678", "01087654321")
        assertEquals(View.VISIBLE, different.findViewById<TextView>(R.id.errorTextView).visibility)
        assertNull(shadowOf(different).nextStartedActivity)
        assertFalse(prefs.contains("login"))
    }

    @Test
    fun returningUserSkipsTheForm() {
        // Both keys are needed: with only the login saved, the form stays.
        prefs.edit().putString("login", "01012345678").commit()
        val phoneOnly = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNull(shadowOf(phoneOnly).nextStartedActivity)

        prefs.edit().putInt("randomNumber", 123456).commit()
        // With both saved, the activity forwards the stored values and finishes during setup,
        // without any click.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals("01012345678", started.getStringExtra("phone"))
        assertEquals("123456", started.getStringExtra("num"))
        assertTrue(activity.isFinishing)
    }
}
