/*
 * Configures the Parse client from the app's string resources, so init must run before any Parse
 * query or save.
 */
package tr.com.bralarel.gamelandcore

import android.content.Context
import com.parse.Parse

object InitParse {
    fun init(context: Context) {
        Parse.initialize(Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.parse_application_id))
                .clientKey(context.getString(R.string.parse_client_key))
                .server(context.getString(R.string.parse_server_url))
                .build())
    }
}
