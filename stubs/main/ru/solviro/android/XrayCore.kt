// Stand-in for the native Xray core: it reads and keeps the config and the tunnel's descriptor, and moves no traffic.
package ru.solviro.android

import org.json.JSONObject

object XrayCore {
    /** The config of the running core, null when stopped. */
    @Volatile var config: String? = null
        private set
    @Volatile private var tunFd = -1

    fun start(config: String, tunFd: Int) {
        check(this.config == null) { "Ядро уже запущено" }
        require(JSONObject(config).getJSONArray("outbounds").length() > 0) { "В конфигурации нет outbounds" }
        this.tunFd = tunFd
        this.config = config
    }

    fun stop() {
        config = null
        tunFd = -1
    }

    /** Bytes sent and received through the tunnel: none, since nothing moves through this stand-in. */
    fun uplink(): Long = 0L
    fun downlink(): Long = 0L
}
