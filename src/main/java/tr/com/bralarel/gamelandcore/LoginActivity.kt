/*
 * Shows a login form that checks a phone number and password against GameScore rows on the Parse
 * server. On a match it stores both in the shared preferences file named after the game from the
 * intent, then closes.
 */
package tr.com.bralarel.gamelandcore

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.parse.ParseObject
import com.parse.ParseQuery

class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        InitParse.init(this)
        // A missing gameName extra becomes the empty string, which is then used as the preferences
        // file name.
        val gameName = intent.getStringExtra("gameName").orEmpty()
        findViewById<Button>(R.id.login)!!.setOnClickListener {
            val thisUsername = findViewById<EditText>(R.id.phoneNumber)!!.text.toString()
            val thisPassword = findViewById<EditText>(R.id.password)!!.text.toString()
            val query = ParseQuery.getQuery<ParseObject>("GameScore")
            query.whereEqualTo("password", thisPassword)
            query.whereEqualTo("phoneNumber", thisUsername)
            // getFirst throws when no row matches, so any exception, network failure included,
            // counts as a failed login.
            val found = try {
                query.first != null
            } catch (e: Exception) {
                false
            }
            if (found) {
                with(getSharedPreferences(gameName, Context.MODE_PRIVATE).edit()) {
                    putString("username", thisUsername)
                    putString("password", thisPassword)
                    // commit writes synchronously, so code that reads these prefs right after
                    // finish sees the login.
                    commit()
                }
                finish()
            } else {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
