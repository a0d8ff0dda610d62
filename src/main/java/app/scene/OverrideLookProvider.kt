package app.scene

import com.altatix.scene.look.BlockLook

/**
 * Wraps an existing provider and lets a per-block override, keyed by context, take
 * precedence in [resolve]; otherwise the name is looked up in the fallback.
 */
class OverrideLookProvider(
    private val overrides: Map<String, BlockLook>,
    private val fallback: LookProvider = DefaultLookProvider,
) : LookProvider {

    override fun keys(): Collection<String> = fallback.keys()

    override fun lookup(name: String): BlockLook? = fallback.lookup(name)

    /**
     * Overrides are keyed by context, not name, and win even when the name is unknown; keys() and
     * lookup() never see them.
     */
    override fun resolve(context: String, name: String): BlockLook? =
        overrides[context] ?: fallback.lookup(name)
}
