/*
 * Starts a game session, logs users in, submits scores and tracks coins by combining Parse queries
 * and cloud calls with per-game SharedPreferences. initSdk and initLogin run a config lookup, a
 * login check and a coin read inside runBlocking, then copy companion fields that those lookups
 * filled into a JSON string. The copying has to happen after the lookups finish. addScore sends
 * the score through a cloud function and, only on success, rewrites the preferences with a new
 * coin total. Every public result is a JSON string built by getJsonFromMap.
 */
package tr.com.bralarel.gamelandcore

import android.content.Context
import android.content.Intent
import android.util.Log
import com.parse.ParseCloud
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.GregorianCalendar
import java.util.HashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class HandleJobs {
    /**
     * Shared by all instances. getForceUpdate and the two login checks write these fields, and
     * initSdk and initLogin read them. If a lookup fails, its fields keep their defaults or the
     * values from an earlier call.
     */
    companion object {
        internal var scoreMultiply = 1.0
        internal var scoreMultiplyVPN = 1.0
        internal var minScore = 1.0
        internal var myScore = ""
        internal var username = ""
    }

    /**
     * Matches the first GameScore row with this device id and stores its totalScore and name in
     * the companion fields. Any exception from the query yields false and leaves those fields
     * unchanged.
     */
    internal fun checkLoginWithDeviceId(deviceId: String): Boolean {
        var loginResult = false
        val query = ParseQuery.getQuery<ParseObject>("GameScore")
        query.whereEqualTo("deviceId", deviceId)

        try {
            val obj = query.first
            if (obj != null) {
                myScore = obj.getNumber("totalScore").toString()
                username = obj.getString("name").toString()
                loginResult = true
            } else {
                loginResult = false
            }
        } catch (e: Exception) {
            loginResult = false
        }
        return loginResult
    }

    /**
     * The preferences file is named by the passed string, which callers give as the game name. A
     * user with no stored coins gets 3.
     */
    internal fun getCoins(context: Context, packageName: String): Int {
        val sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val coins = sharedPreferences.getInt("coins", 3)
        return coins
    }

    /**
     * Parse is initialised before the query runs. Returns "true" or "false" from forceUpdate, or
     * "" when the lookup fails; on failure the multipliers and minScore stay as they were.
     */
    internal fun getForceUpdate(context: Context, playstoreName: String): String {
        var parseQueryResponse = ""
        InitParse.init(context)
        val query = ParseQuery.getQuery<ParseObject>("GameConfig")
        query.whereEqualTo("gameName", playstoreName)

        try {
            val gameConfig = query.first
            if (gameConfig != null) {
                scoreMultiply = gameConfig.getDouble("scoreMultiply")
                scoreMultiplyVPN = gameConfig.getDouble("scoreMultiplyVpn")
                minScore = gameConfig.getDouble("minScore")
                parseQueryResponse = gameConfig.getBoolean("forceUpdate").toString()
            }
        } catch (e: Exception) {
        }

        return parseQueryResponse
    }


    /**
     * Recurses so that nested maps become nested JSONObjects. All other values are put as they
     * are.
     */
    private fun getJsonFromMap(map: Map<String, Any>): JSONObject {
        val jsonData = JSONObject()
        for (key in map.keys) {
            var value = map[key]
            if (value is Map<*, *>) {
                value = getJsonFromMap(value as Map<String, Any>)
            }
            jsonData.put(key, value)
        }
        return jsonData
    }

    /**
     * Checks only when both a username and a password are stored. The stored username is matched
     * against the phoneNumber column, and the nickname column, not name, fills username.
     */
    internal fun isUserLoggedIn(context: Context, packageName: String): Boolean {
        var loginResult = false
        val sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val thisUsername = sharedPreferences.getString("username", null)
        val thisPassword = sharedPreferences.getString("password", null)
        if (thisUsername != null && thisPassword != null) {
            val query = ParseQuery.getQuery<ParseObject>("GameScore")
            query.whereEqualTo("password", thisPassword)
            query.whereEqualTo("phoneNumber", thisUsername)

            try {
                val obj = query.first
                if (obj != null) {
                    myScore = obj.getNumber("totalScore").toString()
                    username = obj.getString("nickname").toString()
                    loginResult = true
                } else {
                    loginResult = false
                }
            } catch (e: Exception) {
                loginResult = false
            }

        }

        return loginResult
    }

    /**
     * Returns totalScore as a string on success, "error saving data" when the result has no
     * objectId, or the exception's toString. addScore tells these apart by their text.
     */
    internal fun sendScoreToParse(game: String, score: Double, username: String, password: String, versionCode: Int, deviceId: String): String {
        try {
            val finalResult: ParseObject = ParseCloud.callFunction("addScore", mapOf("phoneNumber" to username, "gameName" to game, "gameScore" to score.toString(), "password" to password, "deviceId" to deviceId, "versionCode" to versionCode))
            return if (finalResult.objectId != null) {
                finalResult.getNumber("totalScore").toString()
            } else {
                "error saving data"
            }
        } catch (e: Exception) {
            return e.toString()
        }
    }

    /**
     * Coins are updated only for a logged-in user. The stored count or the default 3 is added to
     * scoreToAdd. Example: nothing stored and scoreToAdd 5 gives 8 and "coins added: 8".
     */
    fun addCoins(context: Context, gameName: String, scoreToAdd: Int): String {
        val sharedPreferences = context.getSharedPreferences(gameName, Context.MODE_PRIVATE)
        val myUsername = sharedPreferences.getString("username", null).orEmpty()
        val myPassword = sharedPreferences.getString("password", null).orEmpty()
        val prevCoins = sharedPreferences.getInt("coins", 3)
        val returnValue = HashMap<String,String>()
        if (myUsername.isNotEmpty() && myPassword.isNotEmpty()) {
            with(sharedPreferences.edit()) {
                // clear() wipes every key in this preferences file, so only coins, username and
                // password survive. A key added elsewhere in this file would be lost here.
                // commit() writes synchronously.
                clear()
                val newCoins = scoreToAdd + prevCoins
                putInt("coins", newCoins)
                putString("username", myUsername)
                putString("password", myPassword)
                commit()
                returnValue["success"]="true"
                returnValue["score"]="coins added: $newCoins"
            }
        } else {
            returnValue["success"]="false"
            returnValue["message"]="user is not logged in"
        }
        return getJsonFromMap(returnValue).toString()
    }

    fun addScore(context: Context, gameName: String, gameScore: Double, versionCode: Int, coins: Int,
                 deviceId: String): String {
        val sharedPreferences = context.getSharedPreferences(gameName, Context.MODE_PRIVATE)
        val myUsername = sharedPreferences.getString("username", null).orEmpty()
        val myPassword = sharedPreferences.getString("password", null).orEmpty()
        val prevCoins = sharedPreferences.getInt("coins", 3)
        var finalResult = ""
        val returnValue = HashMap<String,String>()

        // async without a dispatcher runs on runBlocking's own thread, so the cloud call runs on,
        // and blocks, the calling thread.
        runBlocking {
            val finalData = async { sendScoreToParse(gameName, gameScore, myUsername, myPassword, versionCode, deviceId) }
            finalResult = finalData.await()
            // Any reply that is not "false" or "error saving data" and does not contain
            // "Exception" counts as success. For example, "com.parse.ParseException: ..." fails.
            // The coins added come from the coins argument, not from the score.
            if (finalResult != "false" && finalResult != "error saving data" && !finalResult.contains("Exception")) {
                with(sharedPreferences.edit()) {
                    clear()
                    val newCoins = coins + prevCoins
                    putInt("coins", newCoins)
                    putString("username", myUsername)
                    putString("password", myPassword)
                    commit()
                    returnValue["success"]="true"
                    returnValue["score"]=finalResult
                }
            } else {
                returnValue["success"]="false"
                returnValue["message"]=finalResult
            }
        }
        return getJsonFromMap(returnValue).toString()
    }


    /**
     * Only logs the status; context and gameName are unused.
     */
    fun advertiseCallBack(context: Context, gameName: String, status: Boolean) {
        Log.d("debuglog", status.toString())

    }


    /**
     * Same as initSdk, except that login is checked by device id rather than by stored
     * credentials.
     */
    fun initLogin(context: Context, gameName: String, deviceId: String): String {
        val initDataMap = HashMap<String,Any>()
        initDataMap["timeZone"]=GregorianCalendar().timeZone.id
        runBlocking {
            val forceUpdateData = async { getForceUpdate(context, gameName) }
            val coinsData = async { getCoins(context,gameName) }
            val isUserLoggedInData = async { checkLoginWithDeviceId(deviceId) }
            // The forceUpdate flag is stored under minUpdateVersion, as "true", "false" or "".
            initDataMap["minUpdateVersion"]=forceUpdateData.await()
            initDataMap["isUserLoggedIn"]=isUserLoggedInData.await().toString()
            initDataMap["coins"]=coinsData.await().toString()
        }
        // Read after runBlocking returns, so the lookups above have already set these fields.
        // After a failed login, username and totalScore keep earlier values or "".
        initDataMap["username"]= username
        initDataMap["scoreMultiply"]=scoreMultiply.toString()
        initDataMap["scoreMultiplyVPN"]=scoreMultiplyVPN.toString()
        initDataMap["minScore"]=minScore.toString()
        initDataMap["totalScore"]= myScore
        return getJsonFromMap(initDataMap).toString()
    }


    /**
     * Checks login from the credentials stored in preferences, then builds the same JSON keys as
     * initLogin.
     */
    fun initSdk(context: Context, gameName: String): String {
        val initDataMap = HashMap<String,Any>()
        initDataMap["timeZone"]=GregorianCalendar().timeZone.id
        runBlocking {
            val forceUpdateData = async { getForceUpdate(context, gameName) }
            val isUserLoggedInData = async { isUserLoggedIn(context, gameName) }
            val coinsData = async { getCoins(context,gameName) }
            initDataMap["minUpdateVersion"]=forceUpdateData.await()
            initDataMap["isUserLoggedIn"]=isUserLoggedInData.await().toString()
            initDataMap["coins"]=coinsData.await().toString()

        }
        initDataMap["username"]= username
        initDataMap["scoreMultiply"]=scoreMultiply.toString()
        initDataMap["scoreMultiplyVPN"]=scoreMultiplyVPN.toString()
        initDataMap["minScore"]=minScore.toString()
        initDataMap["totalScore"]= myScore
        return getJsonFromMap(initDataMap).toString()
    }

    /**
     * An empty gameName does nothing. FLAG_ACTIVITY_NEW_TASK allows starting the activity from a
     * context that is not an Activity. Launch failures are swallowed.
     */
    fun openLoginScreen(context: Context, gameName: String) {
        if (gameName.isNotEmpty()) {
            try {
                val intent = Intent(context, LoginActivity::class.java)
                intent.putExtra("gameName", gameName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (exp: Exception) {
                //do nothing
            }
        }
    }
}
