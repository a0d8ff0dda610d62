package com.altatix.scene.script

import com.fasterxml.jackson.annotation.JsonValue

/**
 * A path into a script, serialized as its plain text.
 *
 * The empty path ([SCRIPT]) stands for the whole script; the other paths are
 * built with the companion's factory functions as "verb argument" text.
 */
data class ScriptPath(@get:JsonValue val text: String) {

    /** True when this path is the whole script, not a sub-region. */
    fun isScript(): Boolean = text.isEmpty()

    override fun toString(): String = text

    /**
     * Each factory prefixes a verb, so its text is never empty and only SCRIPT satisfies
     * isScript(); step(3) gives "step 3".
     */
    companion object {
        /** The whole script. */
        val SCRIPT: ScriptPath = ScriptPath("")

        /** A step by number. */
        fun step(n: Int): ScriptPath = ScriptPath("step $n")

        /** A block by id. */
        fun block(id: String): ScriptPath = ScriptPath("block $id")

        /** A link by key. */
        fun link(key: String): ScriptPath = ScriptPath("link $key")

        /** A pin by number. */
        fun pin(n: Int): ScriptPath = ScriptPath("pin $n")

        /** A zone by id. */
        fun zone(id: String): ScriptPath = ScriptPath("zone $id")

        /** A phase by name. */
        fun phase(name: String): ScriptPath = ScriptPath("phase $name")

        /** An edit by number. */
        fun edit(n: Int): ScriptPath = ScriptPath("edit $n")
    }
}
