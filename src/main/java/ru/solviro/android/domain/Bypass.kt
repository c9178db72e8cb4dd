/*
 * Supplies the domain lists that bypass the connection: fixed presets, each picked by its id, plus
 * domains the user types in. domains() combines the selected presets with the user's own domains
 * and removes duplicates. normalize() checks only the user's entries; preset domains are used
 * exactly as written.
 */
package ru.solviro.android.domain

/** Пресеты раздельного обхода и валидация пользовательских доменов. */
object Bypass {

    /**
     * domains() keeps this order, so the domains of selected presets come out preset by preset,
     * each in its list order.
     */
    val presets: List<BypassPreset> = listOf(
        BypassPreset(
            "banks", "Банки",
            listOf(
                "sberbank.ru", "sber.ru", "sberbank.com",
                "tbank.ru", "tinkoff.ru", "tinkoffbank.ru",
                "vtb.ru", "alfabank.ru", "alfa.bank",
                "gazprombank.ru", "raiffeisen.ru", "open.ru",
                "pochtabank.ru", "sovcombank.ru", "halvacard.ru",
                "psbank.ru", "mtsbank.ru", "rshb.ru",
                "domrf.ru", "bspb.ru", "nspk.ru",
                "mironline.ru", "qiwi.com", "yoomoney.ru",
            ),
        ),
        BypassPreset(
            "gov", "Госуслуги и госсайты",
            listOf(
                "gosuslugi.ru", "esia.gosuslugi.ru", "nalog.gov.ru",
                "nalog.ru", "gov.ru", "mos.ru",
                "sfr.gov.ru", "pfr.gov.ru", "fss.gov.ru",
                "cbr.ru", "rosreestr.gov.ru", "gibdd.ru",
                "zakupki.gov.ru",
            ),
        ),
        BypassPreset(
            "shops", "Маркетплейсы",
            listOf(
                "ozon.ru", "ozone.ru", "ozonusercontent.com",
                "wildberries.ru", "wb.ru", "wbbasket.ru", "wbstatic.net",
                "avito.ru", "avito.st", "megamarket.ru",
                "lamoda.ru", "aliexpress.ru", "dns-shop.ru",
                "mvideo.ru", "eldorado.ru", "citilink.ru",
                "detmir.ru", "goldapple.ru", "letu.ru",
            ),
        ),
        BypassPreset(
            "yandex", "Яндекс, VK, Mail.ru",
            listOf(
                "yandex.ru", "yandex.net", "yandex.com", "ya.ru",
                "yastatic.net", "yandexcloud.net", "kinopoisk.ru",
                "vk.com", "vk.ru", "vkontakte.ru", "userapi.com",
                "vk-cdn.net", "vkuser.net", "vkvideo.ru",
                "mail.ru", "ok.ru", "mycdn.me", "dzen.ru",
                "rutube.ru", "max.ru",
            ),
        ),
        BypassPreset(
            "carriers", "Операторы связи",
            listOf(
                "mts.ru", "megafon.ru", "beeline.ru", "tele2.ru",
                "t2.ru", "yota.ru", "rt.ru", "rostelecom.ru",
                "domru.ru", "sbermobile.ru", "tinkoff-mobile.ru",
            ),
        ),
        BypassPreset(
            "delivery", "Доставка и такси",
            listOf(
                "samokat.ru", "vkusvill.ru", "kuper.ru", "sbermarket.ru",
                "delivery-club.ru", "eda.yandex.ru", "dodopizza.ru",
                "perekrestok.ru", "5ka.ru", "magnit.ru", "lenta.com",
                "citymobil.ru", "taxi.yandex.ru",
            ),
        ),
    )

    /** Нормализация домена из ввода пользователя. Возвращает null, если не домен. */
    fun normalize(raw: String): String? {
        var s = raw.trim().lowercase()
        // Принимаем и адрес страницы со схемой, и голый домен.
        if (!s.contains("://")) s = "https://$s"
        // java.net.URI throws on bad syntax, and runCatching turns that into null. host is also
        // null when the authority cannot be parsed as a host name. Either way the input is
        // rejected.
        val host = runCatching { java.net.URI(s).host }.getOrNull() ?: return null
        // Отбрасываем префикс www. и завершающие точки.
        val d = host.removePrefix("www.").trimEnd('.')
        // 253 is the maximum length of a DNS name. The dot requirement rejects single labels such
        // as "localhost".
        if (d.length > 253 || !d.contains('.')) return null
        // Нужна хотя бы одна буква и только допустимые символы.
        if (!d.any(Char::isLetter)) return null
        if (d.any { !(it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-') }) return null
        return d
    }

    /** Итоговый список исключений: домены выбранных пресетов и пользовательские домены. */
    fun domains(prefs: Preferences): List<String> {
        // An id in prefs.bypassPresets that matches no preset is ignored.
        val preset = presets
            .filter { it.id in prefs.bypassPresets }
            .flatMap { it.domains }
        // Entries may be separated by spaces, newlines or commas. Pieces that normalize() rejects
        // are dropped silently.
        val custom = prefs.customDomains
            .split(Regex("[\\s,]+"))
            .mapNotNull { normalize(it) }
        // distinct() keeps the first occurrence. A custom domain that a selected preset already
        // contains stays in the preset's position.
        return (preset + custom).distinct()
    }
}
