/*
 * Exercises HandleJobs and LoginActivity under Robolectric against the Parse server configured in
 * resources. It checks the JSON strings each job returns and what each job leaves in the game's
 * shared preferences. A test builds a per-run game name, saves the GameConfig or GameScore rows it
 * needs, may store a login in prefs, and then calls the job. Player rows and saved logins share
 * the phone number and password. Whether the row and the login were saved before the job runs
 * decides if the job sees a logged-in user.
 */
package tr.com.bralarel.gamelandcore

import android.content.Context
import android.widget.Button
import android.widget.EditText
import com.parse.ParseObject
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// Runs against the Parse stand-in (stubs/start.sh); each test makes the rows it reads, under names of this run.
@RunWith(RobolectricTestRunner::class)
class HandleJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val jobs = HandleJobs()
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own nanoTime suffix, and
     * with it its own rows, game name and preferences file.
     */
    private val run = System.nanoTime().toString()
    private val game = "game$run"
    /**
     * This is the same file LoginActivity writes to, since both use the game name as the
     * preferences name.
     */
    private val prefs = context.getSharedPreferences(game, Context.MODE_PRIVATE)

    /** The GameScore row of this run's player, as the game's server holds it. */
    private fun savePlayer() {
        // Parse has to be initialized before the row can be saved, and save blocks until the
        // server stores it.
        InitParse.init(context)
        val player = ParseObject("GameScore")
        player.put("phoneNumber", "555$run")
        player.put("password", "secret")
        player.put("nickname", "nick$run")
        player.put("name", "name$run")
        player.put("deviceId", "device$run")
        player.put("totalScore", 10)
        player.save()
    }

    /**
     * Stores the player's phone number as the username. A password other than secret gives a login
     * that no row matches.
     */
    private fun saveLogin(password: String = "secret") =
        prefs.edit().putString("username", "555$run").putString("password", password).commit()

    @Test
    fun initSdkReturnsConfigSavedLoginAndCoins() {
        InitParse.init(context)
        val config = ParseObject("GameConfig")
        config.put("gameName", game)
        config.put("forceUpdate", true)
        config.put("scoreMultiply", 2.0)
        config.put("scoreMultiplyVpn", 0.5)
        config.put("minScore", 3.0)
        config.save()
        savePlayer()
        saveLogin()

        // The test expects forceUpdate back as minUpdateVersion, the VPN multiplier under
        // scoreMultiplyVPN, the nickname as username, and every value as a string.
        val json = JSONObject(jobs.initSdk(context, game))
        assertEquals("true", json.getString("minUpdateVersion"))
        assertEquals("2.0", json.getString("scoreMultiply"))
        assertEquals("0.5", json.getString("scoreMultiplyVPN"))
        assertEquals("3.0", json.getString("minScore"))
        assertEquals("true", json.getString("isUserLoggedIn"))
        assertEquals("nick$run", json.getString("username"))
        assertEquals("10", json.getString("totalScore"))
        assertEquals("3", json.getString("coins"))
    }

    @Test
    fun initLoginFindsThePlayerByDevice() {
        savePlayer()
        val json = JSONObject(jobs.initLogin(context, game, "device$run"))
        assertEquals("true", json.getString("isUserLoggedIn"))
        // Unlike initSdk, the device lookup is expected to report the player's name field, not the
        // nickname.
        assertEquals("name$run", json.getString("username"))
        assertEquals("10", json.getString("totalScore"))
    }

    @Test
    fun addScoreReturnsNewTotalAndAddsCoins() {
        savePlayer()
        // addScore, keyed by device, is expected to succeed without a saved login, while addCoins
        // fails.
        assertEquals("true", JSONObject(jobs.addScore(context, game, 1.5, 7, 4, "device$run")).getString("success"))
        assertEquals("false", JSONObject(jobs.addCoins(context, game, 5)).getString("success"))
        saveLogin()
        val json = JSONObject(jobs.addScore(context, game, 1.0, 7, 4, "device$run"))
        assertEquals("true", json.getString("success"))
        // 12.5 is the saved 10 plus the 1.5 and 1.0 of the two calls, so the first call's score
        // must have reached the server.
        assertEquals("12.5", json.getString("score"))
        assertEquals(11, prefs.getInt("coins", 0))
        assertEquals("555$run", prefs.getString("username", null))
    }

    @Test
    fun addCoinsAddsToSavedCoins() {
        saveLogin()
        val json = JSONObject(jobs.addCoins(context, game, 5))
        assertEquals("true", json.getString("success"))
        assertEquals("coins added: 8", json.getString("score"))
        assertEquals(8, prefs.getInt("coins", 0))
    }

    @Test
    fun advertiseCallBackLogsTheResult() {
        jobs.advertiseCallBack(context, game, false)
        // ShadowLog records Log calls, so the last debuglog entry shows the flag the callback was
        // given.
        assertEquals("false", ShadowLog.getLogsForTag("debuglog").last().msg)
    }

    @Test
    fun errorPathsReportFailureAndKeepPrefs() {
        val noLogin = JSONObject(jobs.addCoins(context, game, 5))
        assertEquals("false", noLogin.getString("success"))
        assertEquals("user is not logged in", noLogin.getString("message"))

        savePlayer()
        saveLogin("wrong")
        assertEquals("false", JSONObject(jobs.initSdk(context, game)).getString("isUserLoggedIn"))

        // Preset coins let the test show that a failed addScore leaves them unchanged.
        prefs.edit().putInt("coins", 5).commit()
        val unknownDevice = JSONObject(jobs.addScore(context, game, 2.5, 7, 4, "other$run"))
        assertEquals("false", unknownDevice.getString("success"))
        assertTrue(unknownDevice.getString("message").contains("no player for this device"))
        assertEquals(5, prefs.getInt("coins", 0))
    }

    /** Opens the login screen as a game does, and types this run's phone number and the password into it. */
    private fun logIn(password: String): LoginActivity {
        savePlayer()
        jobs.openLoginScreen(context, game)
        // nextStartedActivity pops the intent recorded by the shadow application, and the check
        // confirms it targets LoginActivity.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // Building from that intent carries its extras into onCreate, and setup runs the create,
        // start and resume steps.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.phoneNumber)!!.setText("555$run")
        activity.findViewById<EditText>(R.id.password)!!.setText(password)
        // The click runs the blocking query on the test thread, so the outcome is settled when
        // this returns.
        activity.findViewById<Button>(R.id.login)!!.performClick()
        return activity
    }

    @Test
    fun loginScreenSavesTheLoginThatInitSdkReports() {
        // The coins preset checks that a successful login rewrites only username and password.
        prefs.edit().putInt("coins", 6).commit()
        assertTrue(logIn("secret").isFinishing)
        assertEquals(6, prefs.getInt("coins", 0))
        val json = JSONObject(jobs.initSdk(context, game))
        assertEquals("true", json.getString("isUserLoggedIn"))
        assertEquals("nick$run", json.getString("username"))
    }

    @Test
    fun failedLoginSavesNothingAndEmptyGameOpensNothing() {
        assertFalse(logIn("wrong").isFinishing)
        assertEquals(context.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("username", null))

        // logIn already popped its own intent, so a null here means this call started nothing.
        jobs.openLoginScreen(context, "")
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
