/*
 * Sends the user to BrowserActivity with a phone number and a six-digit number, asking for the
 * phone only on first use. At launch, a previously stored pair is forwarded at once and this
 * screen closes. Otherwise the form requires matching, non-empty entries, generates the number,
 * stores both, and forwards them the same way.
 */
package com.apps.allgate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.SecureRandom

class LoginActivity : AppCompatActivity() {
  private lateinit var idEditText: EditText
  private lateinit var confirmIdEditText: EditText
  private lateinit var errorTextView: TextView
  private lateinit var loginButton: Button
  private lateinit var sharedPreferences: SharedPreferences

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)

    sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    val savedPhone = sharedPreferences.getString("login", null)
    // -1 marks "not stored"; generated numbers are never negative, so it cannot clash.
    val savedRandomNumber = sharedPreferences.getInt("randomNumber", -1)

    if (savedPhone != null && savedRandomNumber != -1) {
      val intent = Intent(this, BrowserActivity::class.java)
      intent.putExtra("phone", savedPhone)
      intent.putExtra("num", savedRandomNumber.toString())
      startActivity(intent)
      finish()
      // Returning here skips view binding, so the lateinit view fields stay unset on this path.
      return
    }

    idEditText = findViewById(R.id.idEditText)
    confirmIdEditText = findViewById(R.id.confirmIdEditText)
    errorTextView = findViewById(R.id.errorTextView)
    loginButton = findViewById(R.id.loginButton)

    loginButton.setOnClickListener {
      val phone = idEditText.text.toString().trim()
      val confirmPhone = confirmIdEditText.text.toString().trim()

      if (phone.isEmpty() || confirmPhone.isEmpty()) {
        Toast.makeText(this, "휴대폰번호를 입력해주세요!", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }

      if (phone != confirmPhone) {
        errorTextView.visibility = View.VISIBLE
        return@setOnClickListener
      }

      errorTextView.visibility = View.GONE
      // nextInt(900000) gives 0..899999, so the result spans 100000..999999; for example, 0
      // becomes 100000.
      val randomNumber = SecureRandom().nextInt(900000) + 100000

      // SharedPreferences에 저장
      val editor = sharedPreferences.edit()
      editor.putString("login", phone)
      editor.putInt("randomNumber", randomNumber)
      editor.apply()

      val intent = Intent(this, BrowserActivity::class.java)
      intent.putExtra("phone", phone)
      intent.putExtra("num", randomNumber.toString())
      startActivity(intent)
      // Finishing removes this screen from the back stack.
      finish()
    }
  }
}
