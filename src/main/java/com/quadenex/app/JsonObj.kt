/*
 * Keeps keys in a LinkedHashMap so output follows insertion order, and renders them as a JSON
 * object, passing each key to renderString and each value to renderValue.
 */
package com.quadenex.app

import java.util.LinkedHashMap

class JsonObj : JsonValue {
    private val entries = LinkedHashMap<String, Any?>()
    /**
     * Putting an existing key replaces its value but keeps its original position.
     */
    fun put(key: String, value: Any?): JsonObj { entries[key] = value; return this }
    fun putObj(key: String, build: JsonObj.() -> Unit): JsonObj { entries[key] = JsonObj().apply(build); return this }
    fun putArr(key: String, build: JsonArr.() -> Unit): JsonObj { entries[key] = JsonArr().apply(build); return this }
    override fun render(sb: StringBuilder) {
        sb.append('{')
        var first = true
        for ((k, v) in entries) {
            if (!first) sb.append(',')
            first = false
            renderString(k, sb)
            sb.append(':')
            renderValue(v, sb)
        }
        sb.append('}')
    }
    override fun toString(): String { val sb = StringBuilder(); render(sb); return sb.toString() }
}
