package ru.solviro.android.data

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.solviro.android.BuildConfig
import ru.solviro.android.domain.SubscriptionParser
import ru.solviro.android.domain.Subscription
import ru.solviro.android.domain.Usage

/** Downloads a subscription for this device's HWID and parses it. */
class SubscriptionClient {
    suspend fun fetch(url: String, hwid: String): Subscription = withContext(Dispatchers.IO) {
        val link = url.trim()
        require(link.startsWith("https://", true) || link.startsWith("http://", true)) {
            "Введите ссылку подписки, начинающуюся с https://"
        }
        val connection = URL(link).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("x-hwid", hwid)
            connection.setRequestProperty("User-Agent", "SolviRo/${BuildConfig.VERSION_NAME}")
            val code = connection.responseCode
            check(code in 200..299) { "Сервер подписки вернул HTTP $code" }
            // One chunk past the limit is enough for SubscriptionParser to reject an oversized body.
            val body = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(64 * 1024)
                while (out.size() <= SubscriptionParser.MAX_BYTES) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    out.write(chunk, 0, read)
                }
                out.toByteArray()
            }
            val title = connection.getHeaderField("profile-title")?.trim()?.let {
                if (it.startsWith("base64:")) String(Base64.getDecoder().decode(it.removePrefix("base64:").trim())) else it
            }
            Subscription(
                title = title?.takeIf { it.isNotBlank() } ?: "SolviRo",
                routes = SubscriptionParser.parse(body),
                usage = Usage.parse(connection.getHeaderField("subscription-userinfo")),
                fetchedAt = System.currentTimeMillis(),
            )
        } finally {
            connection.disconnect()
        }
    }
}
