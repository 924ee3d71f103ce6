package com.example.stopsnoring

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.example.stopsnoring.data.ApiService
import com.example.stopsnoring.data.User
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** The backend stand-in of stubs/, started once per sandbox, with the app's settings pointed at it. */
object Backend {
    private val server: BackendServer by lazy { BackendServer(0, File("stubs/backend")).start() }

    fun use(): BackendServer = server.also { pointAt(it.baseUrl) }

    fun pointAt(url: String) {
        listOf("stopsnoring.api.url", "stopsnoring.update.url", "stopsnoring.holiday.url").forEach { System.setProperty(it, url) }
    }

    fun down() = pointAt("http://127.0.0.1:1")
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = appContext.getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)

/** Runs the main looper, with real time passing for background work, until the condition holds. */
fun waitFor(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

/** The microphone under Robolectric: every read returns a buffer of one level, at a steady pace. */
object Microphone {
    @Volatile
    private var level: Short = 0

    private val source = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(5)
            data.fill(level, offset, offset + size)
            return size
        }
    }

    fun install() {
        level = 0
        ShadowAudioRecord.setSourceProvider { source }
    }

    /** Plays one level for the given time, the main looper's clock keeping step with the real one. */
    fun play(sound: Short, ms: Long) {
        level = sound
        repeat((ms / 100).toInt()) {
            Thread.sleep(100)
            idleFor(100)
        }
    }
}

/** One ApiService request, waited for: its result, or its error text. */
fun <T> call(request: (ApiService.ApiCallback<T>) -> Unit): Pair<T?, String?> {
    var answer: Pair<T?, String?>? = null
    request(object : ApiService.ApiCallback<T> {
        override fun onSuccess(result: T) { answer = result to null }
        override fun onError(error: String) { answer = null to error }
    })
    waitFor("answer") { answer != null }
    return answer!!
}

/** A user registered on the backend stand-in and stored as the logged-in user. */
fun loggedInUser(phone: String): User {
    val user = User("user-$phone", phone, "secret1", "用户$phone")
    check(call<Boolean> { ApiService().registerUser(user, it) }.first == true)
    prefs.edit().putString("userId", user.id).putString("phone", phone).apply()
    return user
}

fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
