package io.github.quatetix.tasks

import org.json.JSONArray
import org.json.JSONObject

fun command(op: String, vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().put("op", op).apply {
        // put(key, null) would remove the key; JSONObject.NULL keeps it sent.
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }

fun JSONObject.optional(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotEmpty)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
