/*
 * Collects values in insertion order and renders them as a JSON array, writing each through
 * renderValue with a comma only between elements; add and addObj return this for chaining.
 */
package com.quadenex.app

import java.util.ArrayList

class JsonArr : JsonValue {
    private val items = ArrayList<Any?>()
    fun add(value: Any?): JsonArr { items.add(value); return this }
    fun addObj(build: JsonObj.() -> Unit): JsonArr { items.add(JsonObj().apply(build)); return this }
    override fun render(sb: StringBuilder) {
        sb.append('[')
        var first = true
        for (item in items) {
            if (!first) sb.append(',')
            first = false
            renderValue(item, sb)
        }
        sb.append(']')
    }
    override fun toString(): String { val sb = StringBuilder(); render(sb); return sb.toString() }
}
