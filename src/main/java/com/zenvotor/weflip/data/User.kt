/*
 * Holds one user's identity, session details and status, and converts it to and from Nearby
 * Messages. toMessage serializes the whole object to JSON and encodes it as UTF-8 bytes. toUser
 * decodes a message's bytes, trims them, and parses them back with Gson through stringToUser.
 * build sets every field from its parameters. The class extends BaseObservable, so it can also
 * serve as a data-binding source.
 */
package com.zenvotor.weflip.data

import androidx.databinding.BaseObservable

import com.google.android.gms.nearby.messages.Message
import com.google.gson.Gson

import java.io.Serializable
import java.nio.charset.Charset

class User: BaseObservable(), Serializable {

    var uuid = ""
    var sessionId = ""
    var sessionEndUserName = ""
    var sessionStarted = ""
    var sessionEndTime = ""
    var username = ""

    /**
     * A field missing from parsed JSON keeps its default, because Gson creates the User through
     * its no-arg constructor.
     */
    var status = USER_STATUS.INACTIVE

    var broadcastRequest = ""

    var lastUpdated: Long = 0

    companion object {
        val utf8: String = "UTF-8"
        fun build(uuid: String,
                  username: String,
                  status: USER_STATUS,
                  lastUpdated: Long,
                  sessionId: String,
                  sessionStarted: String,
                  sessionEndTime: String,
                  sessionEndUserName: String,
                  broadcastRequest: String): User {
            val user = User()
            user.uuid = uuid
            user.username = username
            user.status = status
            user.lastUpdated = lastUpdated
            user.sessionId = sessionId
            user.sessionStarted = sessionStarted
            user.sessionEndTime = sessionEndTime
            user.sessionEndUserName = sessionEndUserName
            user.broadcastRequest = broadcastRequest
            return user
        }

        fun toUser(message: Message): User {
            // String(ByteArray) decodes with the platform default charset. trim removes leading
            // and trailing characters at or below a space, such as padding or control bytes.
            val msgAsString = String(message.content).trim { it <= ' ' }
            return stringToUser(msgAsString)
        }

        fun stringToUser(str: String): User {
            // The string is passed through UTF-8 bytes before Gson parses it. Malformed JSON makes
            // fromJson throw instead of returning a User.
            return Gson().fromJson(String(str.toByteArray(Charset.forName(utf8))),
                User::class.java)
        }
    }

    fun toMessage(): Message {
        // This is the JSON format that toUser and stringToUser read back.
        return Message(Gson().toJson(this).toByteArray(Charset.forName(utf8)))
    }

    override fun toString(): String {
        // Only the username is printed, so logging a User shows none of its session or status
        // fields.
        return "\nUsername: $username \n"
    }
}
