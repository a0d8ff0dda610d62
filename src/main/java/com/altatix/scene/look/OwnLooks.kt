package com.altatix.scene.look

/**
 * Decorator: a look given per part id in [own] wins over the [base] catalog's look for the kind.
 */
public class OwnLooks(
    private val own: Map<String, BlockLook>,
    private val base: LookCatalog = Looks,
) : LookCatalog {
    /**
     * Ids in [own] are not kinds, so only the base vocabulary is listed.
     */
    override val kinds: Collection<String> get() = base.kinds

    /**
     * Without an id, [own] never applies.
     */
    override fun look(kind: String): BlockLook? = base.look(kind)

    /**
     * An id entry wins even for an unknown kind.
     */
    override fun look(
        id: String,
        kind: String,
    ): BlockLook? = own[id] ?: base.look(kind)
}
