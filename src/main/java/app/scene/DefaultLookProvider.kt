/*
 * Holds the built-in look tables for flow steps, code constructs and architecture parts, and
 * merges them with alias keys into one combined map that backs the LookProvider methods.
 * BlockLookResolver reads the flow and code tables directly, while keys and lookup go through the
 * merged map. Every table is a linked map, so its insertion order is kept and is the order callers
 * see when iterating. The merged map is built once, when the object initializes, so the tables it
 * copies must be declared above it.
 */
package app.scene

import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape

/**
 * The bundled default look provider.
 */
object DefaultLookProvider : LookProvider {

    /** Flow-diagram look keys. */
    private val flowLooks: Map<String, BlockLook> = linkedMapOf(
        "start" to BlockLook(BlockShape.SLAB, "green", "start", 1),
        "entry" to BlockLook(BlockShape.SLAB, "green", "start", 1),
        "end" to BlockLook(BlockShape.SLAB, "muted", "end", 1),
        "return" to BlockLook(BlockShape.SLAB, "green", "return", 1),
        "decision" to BlockLook(BlockShape.BOX, "orange", "decision", 2),
        "branch" to BlockLook(BlockShape.BOX, "orange", "decision", 2),
        "loop" to BlockLook(BlockShape.BOX, "purple", "loop", 2),
        "call" to BlockLook(BlockShape.BOX, "blue", "call", 2),
        "await" to BlockLook(BlockShape.QUEUE, "pink", "wait", 1),
        "throw" to BlockLook(BlockShape.BOX, "red", "throw", 2),
        "try" to BlockLook(BlockShape.SLAB, "yellow", "guard", 1),
        "jump" to BlockLook(BlockShape.SLAB, "muted", "jump", 1),
        "step" to BlockLook(BlockShape.SLAB, "muted", "step", 1),
    )

    /** Code-construct look keys. */
    private val codeLooks: Map<String, BlockLook> = linkedMapOf(
        "class" to BlockLook(BlockShape.BOX, "blue", "class", 2),
        "interface" to BlockLook(BlockShape.BOX, "purple", "interface", 2),
        "object" to BlockLook(BlockShape.BOX, "orange", "object", 2),
        "enum" to BlockLook(BlockShape.BOX, "yellow", "enum", 2),
        "record" to BlockLook(BlockShape.BOX, "green", "class", 2),
        "method" to BlockLook(BlockShape.SLAB, "purple", "call", 1),
        "constructor" to BlockLook(BlockShape.STACK, "orange", "class", 2),
        "struct" to BlockLook(BlockShape.BOX, "green", "class", 2),
        "function" to BlockLook(BlockShape.SLAB, "blue", "call", 1),
        "code" to BlockLook(BlockShape.BOX, "blue", "class", 2),
        "explainer" to BlockLook(BlockShape.SHEET, "purple", "sparkle", 1),
    )

    /** Architecture look keys. */
    private val infraLooks: Map<String, BlockLook> = linkedMapOf(
        // Public / client side
        "users" to BlockLook(BlockShape.CROWD, "muted", "users", 1),
        "user" to BlockLook(BlockShape.PERSON, "blue", "user", 2),
        "attacker" to BlockLook(BlockShape.PERSON, "red", "user", 2),
        "client" to BlockLook(BlockShape.DEVICE, "blue", "laptop", 1),
        "phone" to BlockLook(BlockShape.DEVICE, "purple", "phone", 1),
        // Specific client devices
        "browser" to BlockLook(BlockShape.DEVICE, "blue", "browser", 1),
        "iphone" to BlockLook(BlockShape.DEVICE, "purple", "iphone", 1),
        "android" to BlockLook(BlockShape.DEVICE, "green", "android", 1),
        "tablet" to BlockLook(BlockShape.DEVICE, "purple", "tablet", 1),
        "laptop" to BlockLook(BlockShape.DEVICE, "blue", "laptop", 1),
        "desktop" to BlockLook(BlockShape.DEVICE, "blue", "desktop", 1),
        "watch" to BlockLook(BlockShape.DEVICE, "orange", "watch", 1),
        "internet" to BlockLook(BlockShape.CLOUD, "muted", "globe", 1),
        // Routing
        "dns" to BlockLook(BlockShape.BOX, "purple", "globe", 2),
        "cdn" to BlockLook(BlockShape.CLUSTER, "purple", "globe", 2),
        "load-balancer" to BlockLook(BlockShape.BOX, "purple", "gateway", 2),
        "gateway" to BlockLook(BlockShape.BOX, "purple", "gateway", 2),
        "rate-limiter" to BlockLook(BlockShape.SLAB, "orange", "guard", 1),
        // Servers and code
        "server" to BlockLook(BlockShape.BOX, "blue", "server", 2),
        "big-server" to BlockLook(BlockShape.BOX, "blue", "server", 4),
        "servers" to BlockLook(BlockShape.CLUSTER, "blue", "server", 2),
        "service" to BlockLook(BlockShape.BOX, "blue", "call", 2),
        "worker" to BlockLook(BlockShape.BOX, "blue", "gear", 2),
        "model" to BlockLook(BlockShape.BOX, "purple", "sparkle", 2),
        "rack" to BlockLook(BlockShape.STACK, "blue", "server", 3),
        // Messaging
        "queue" to BlockLook(BlockShape.QUEUE, "orange", "queue", 1),
        "topic" to BlockLook(BlockShape.QUEUE, "pink", "queue", 1),
        "message" to BlockLook(BlockShape.SHEET, "orange", "envelope", 2),
        // Data
        "database" to BlockLook(BlockShape.CYLINDER, "green", "database", 2),
        "replica" to BlockLook(BlockShape.CYLINDER, "green", "copy", 2),
        "shard" to BlockLook(BlockShape.CYLINDER, "green", "table", 2),
        "cache" to BlockLook(BlockShape.CYLINDER, "purple", "cache", 2),
        "storage" to BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2),
        "index" to BlockLook(BlockShape.STACK, "green", "search", 2),
        // Trust
        "key" to BlockLook(BlockShape.SLAB, "red", "key", 1),
        "vault" to BlockLook(BlockShape.BOX, "red", "lock", 2),
        "certificate" to BlockLook(BlockShape.SHEET, "yellow", "certificate", 2),
        "token" to BlockLook(BlockShape.SHEET, "green", "key", 2),
        "monitor" to BlockLook(BlockShape.BOX, "muted", "chart", 2),
        "log" to BlockLook(BlockShape.STACK, "muted", "step", 2),
        // Generic
        "table" to BlockLook(BlockShape.CYLINDER, "green", "table", 2),
        "file" to BlockLook(BlockShape.BOX, "muted", "file", 2),
        "folder" to BlockLook(BlockShape.STACK, "yellow", "folder", 2),
        "box" to BlockLook(BlockShape.BOX, "muted", "box", 2),
    )

    // Alias key -> architecture key whose look it shares.
    private val aliases: Map<String, String> = linkedMapOf(
        "component" to "service",
        "store" to "database",
        "external" to "internet",
        "actor" to "user",
        "ui" to "client",
        "device" to "client",
    )

    /**
     * Each later putAll overwrites an earlier one on a shared key, so code looks would win over
     * flow looks, which would win over architecture looks. The three tables share no key at
     * present, so nothing is overwritten now. The merged map iterates architecture keys first,
     * then flow, then code, then aliases.
     */
    private val allLooks: Map<String, BlockLook> = linkedMapOf<String, BlockLook>().apply {
        putAll(infraLooks)
        putAll(flowLooks)
        putAll(codeLooks)
        for ((alias, target) in aliases) {
            // getValue throws NoSuchElementException when the target is missing, so every alias
            // must name an architecture key, not a flow or code key, or object initialization
            // fails. For example, "store" receives the same BlockLook instance stored under
            // "database". Aliases are put last, so an alias would replace any earlier key with the
            // same name.
            put(alias, infraLooks.getValue(target))
        }
    }

    /**
     * findLookByName lowercases its key before indexing this map, and every key here is lowercase,
     * so "Decision" resolves to the orange decision box.
     */
    fun getFlowLooks(): Map<String, BlockLook> = flowLooks

    /**
     * findLookContaining walks this map in insertion order and takes the first key found inside
     * the lowercased signature, so order decides ties. "enum class Color" matches "class" before
     * "enum" and gets the blue class look. "constructor(x)" hits "constructor" before its
     * substring "struct" is reached.
     */
    fun getCodeLooks(): Map<String, BlockLook> = codeLooks

    /**
     * Returns the merged map's key view in its insertion order, with aliases last.
     */
    override fun keys(): Collection<String> = allLooks.keys

    /**
     * Matches exactly and case-sensitively, with no lowercasing, so "Database" returns null while
     * "database" and its alias "store" return the green cylinder. Unknown names return null rather
     * than a fallback look.
     */
    override fun lookup(name: String): BlockLook? = allLooks[name]
}
