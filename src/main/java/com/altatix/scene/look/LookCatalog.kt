package com.altatix.scene.look

/**
 * Extension point for looks: a catalog styles the kinds it declares and
 * returns null from [look] for anything else.
 *
 * ```kotlin
 * class CiInfraLooks : LookCatalog {
 *     override val kinds = setOf("ci_job", "artifact")
 *     override fun look(kind: String) = when (kind) {
 *         "ci_job" -> BlockLook(BlockShape.BOX, tone = "purple", glyph = "gear", height = 2)
 *         "artifact" -> BlockLook(BlockShape.CYLINDER, tone = "blue", glyph = "box", height = 1)
 *         else -> null
 *     }
 * }
 * ```
 */
interface LookCatalog {
    /** Kinds this catalog styles ([look] returns null for anything else). */
    val kinds: Collection<String>

    /** The look for [kind], or null when this catalog does not style it. */
    fun look(kind: String): BlockLook?

    /** [look] with the block's id for disambiguation (defaults to [look]). */
    fun look(
        id: String,
        kind: String,
    ): BlockLook? = look(kind)
}
