package com.altatix.scene.script

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * A blank id counts as none, so from a, to b and id "" give the key a>b, the same form a flow's
 * link uses.
 */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String = "",
    val id: String? = null,
    /** Whether this link is an expected one. */
    val expected: Boolean = false,
    /** An explicit tone for the link. */
    val tone: String? = null,
    /** An optional claim carried by this link; left out of JSON when null. */
    @get:JsonInclude(JsonInclude.Include.NON_NULL) val claim: String? = null,
) {
    /** The authored id, or `from>to` if none is given. */
    fun key(): String = if (!id.isNullOrBlank()) id else "$from>$to"
}
