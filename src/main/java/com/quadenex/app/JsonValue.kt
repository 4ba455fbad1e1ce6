/*
 * Sealed root of JSON types that append their text to one builder.
 */
package com.quadenex.app

/**
 * Minimal JSON DSL used to build the sing-box config in code.
 */
sealed interface JsonValue {
    fun render(sb: StringBuilder)
}

/** Builds a [JsonObj] in place: `jsonObj { put("k", 1) }`. */
fun jsonObj(build: JsonObj.() -> Unit): JsonObj = JsonObj().apply(build)

/**
 * Writes one value: null, nested objects and arrays, numbers and booleans as they are; anything
 * else as a JSON string.
 */
fun renderValue(value: Any?, sb: StringBuilder) {
    when (value) {
        null -> sb.append("null")
        is JsonValue -> value.render(sb)
        is Number, is Boolean -> sb.append(value)
        else -> renderString(value.toString(), sb)
    }
}

/** Writes s quoted, escaping quotes, backslashes and control characters. */
fun renderString(s: String, sb: StringBuilder) {
    sb.append('"')
    for (c in s) {
        when {
            c == '"' || c == '\\' -> sb.append('\\').append(c)
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
    }
    sb.append('"')
}
