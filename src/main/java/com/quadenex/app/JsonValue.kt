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
