package ru.solviro.android.domain

/** Traffic usage and expiry of a subscription; `expiry` is Unix seconds (null = no deadline). */
data class Usage(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expiry: Long? = null,
) {
    val used: Long get() = if (Long.MAX_VALUE - upload < download) Long.MAX_VALUE else upload + download
    val expired: Boolean get() {
        val exp = expiry ?: return false
        return exp <= System.currentTimeMillis() / 1000
    }

    companion object {
        /** Parses `key=value` pairs; returns null when no known key has a non-negative value. */
        fun parse(text: String?): Usage? {
            val keys = setOf("upload", "download", "total", "expire")
            val pairs = (text ?: "")
                .split(';', '\r', '\n', '&', ',')
                .mapNotNull { it.trim().split('=', limit = 2).getOrNull(1)
                    ?.trim()?.toLongOrNull()?.takeIf { v -> v >= 0 }
                    ?.let { v -> it.trim().split('=', limit = 2)[0].trim().lowercase().takeIf { k -> k in keys }?.let { k -> k to v } } }
                .toMap()
            if (pairs.isEmpty()) return null
            return Usage(
                upload = pairs["upload"] ?: 0, download = pairs["download"] ?: 0,
                total = pairs["total"] ?: 0, expiry = pairs["expire"]?.takeIf { it > 0 },
            )
        }
    }
}
