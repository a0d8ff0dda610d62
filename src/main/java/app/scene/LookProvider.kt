package app.scene

import com.altatix.scene.look.BlockLook

/**
 * Maps semantic look keys to [BlockLook]s.
 */
interface LookProvider {

    /** The look-key lexicon this provider exposes. */
    fun keys(): Collection<String>

    /**
     * Resolve a semantic look name to a [BlockLook], or null for an unknown name.
     */
    fun lookup(name: String): BlockLook?

    /**
     * Resolve the look to use for one entity: [context] identifies the thing being
     * rendered; [name] is its semantic look name. Defaults to [lookup].
     */
    fun resolve(context: String, name: String): BlockLook? = lookup(name)
}
