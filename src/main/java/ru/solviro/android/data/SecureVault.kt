package ru.solviro.android.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * The saved document (link, subscription, selection, HWID) in the app's private storage; it is
 * kept out of backups by data_extraction_rules.
 */
class SecureVault(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "vault.json"))

    /** An empty document when nothing is saved; a damaged file throws. */
    fun read(): JSONObject =
        if (file.baseFile.exists()) JSONObject(String(file.readFully(), Charsets.UTF_8)) else JSONObject()

    fun write(document: JSONObject) {
        val out = file.startWrite()
        try {
            out.write(document.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }
}
