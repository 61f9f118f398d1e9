package com.ralronia.aegis.core.numeric

import android.content.Context
import org.json.JSONObject

/**
 * The player's texts in the device's language, from the table that an app may ship as the asset
 * vdo_strings.json, e.g. {"fr": {"SUBMIT": "Envoyer"}, "fr-CA": {...}}. The full language tag is
 * tried before the bare language; a key that the table lacks gives the fallback.
 */
class LocalizedStrings private constructor(private val table: JSONObject?) {

    fun lookup(key: String, fallback: String): String {
        val tag = PlayerUtils.getSystemLocaleTag()
        for (name in listOf(tag, tag.substringBefore('-'))) {
            val text = table?.optJSONObject(name)?.optString(key)
            if (!text.isNullOrEmpty()) return text
        }
        return fallback
    }

    companion object {
        @Volatile
        private var instance: LocalizedStrings? = null

        @JvmStatic
        fun getInstance(context: Context): LocalizedStrings = instance ?: synchronized(this) {
            instance ?: LocalizedStrings(readTable(context)).also { instance = it }
        }

        private fun readTable(context: Context): JSONObject? = try {
            context.assets.open("vdo_strings.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            null
        }
    }
}
