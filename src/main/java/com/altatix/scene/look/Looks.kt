/*
 * Builds one kind-to-look table when the object is first used, and answers every catalog query
 * from that table. The SYSTEMS, STEPS and TYPES tables are joined in that order by map addition.
 * Then each alias is replaced by the look of its target, and that target must be a system kind:
 * getValue throws during initialization if an alias names a kind missing from SYSTEMS, including
 * any step or type kind. An aliased kind returns its target's BlockLook, so "store" gives the
 * database look: a green CYLINDER with the database icon and the value 2.
 */
package com.altatix.scene.look

import com.altatix.scene.model.BlockShape

/**
 * The **built-in** look catalog: maps a `kind` to a shape/material/icon look.
 *
 * Three tiers of kind, plus aliases:
 *  1. **Steps**: flow roles such as start, decision, loop or return.
 *  2. **Code types**: symbol kinds such as class, interface, method or function.
 *  3. **Systems**: real components such as people, devices, infrastructure and storage.
 *
 * [look] is an exact lookup by kind; an unknown kind yields `null`.
 */
public object Looks : LookCatalog {
    // ---- Steps: roles for plain flow parts ----------------------------------------------
    internal val STEPS: Map<String, BlockLook> =
        linkedMapOf(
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

    // ---- Code symbol kinds (class/interface/method/…) -----------------------------------
    internal val TYPES: Map<String, BlockLook> =
        linkedMapOf(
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

    // ---- Real systems: the shared palette -----------------------------------------------
    private val SYSTEMS: Map<String, BlockLook> =
        linkedMapOf(
            "users" to BlockLook(BlockShape.CROWD, "muted", "users", 1),
            "user" to BlockLook(BlockShape.PERSON, "blue", "user", 2),
            "attacker" to BlockLook(BlockShape.PERSON, "red", "user", 2),
            "client" to BlockLook(BlockShape.DEVICE, "blue", "laptop", 1),
            "phone" to BlockLook(BlockShape.DEVICE, "purple", "phone", 1),
            "browser" to BlockLook(BlockShape.DEVICE, "blue", "browser", 1),
            "iphone" to BlockLook(BlockShape.DEVICE, "purple", "iphone", 1),
            "android" to BlockLook(BlockShape.DEVICE, "green", "android", 1),
            "tablet" to BlockLook(BlockShape.DEVICE, "purple", "tablet", 1),
            "laptop" to BlockLook(BlockShape.DEVICE, "blue", "laptop", 1),
            "desktop" to BlockLook(BlockShape.DEVICE, "blue", "desktop", 1),
            "watch" to BlockLook(BlockShape.DEVICE, "orange", "watch", 1),
            "internet" to BlockLook(BlockShape.CLOUD, "muted", "globe", 1),
            "dns" to BlockLook(BlockShape.BOX, "purple", "globe", 2),
            "cdn" to BlockLook(BlockShape.CLUSTER, "purple", "globe", 2),
            "load-balancer" to BlockLook(BlockShape.BOX, "purple", "gateway", 2),
            "gateway" to BlockLook(BlockShape.BOX, "purple", "gateway", 2),
            "rate-limiter" to BlockLook(BlockShape.SLAB, "orange", "guard", 1),
            "server" to BlockLook(BlockShape.BOX, "blue", "server", 2),
            "big-server" to BlockLook(BlockShape.BOX, "blue", "server", 4),
            "servers" to BlockLook(BlockShape.CLUSTER, "blue", "server", 2),
            "service" to BlockLook(BlockShape.BOX, "blue", "call", 2),
            "worker" to BlockLook(BlockShape.BOX, "blue", "gear", 2),
            "model" to BlockLook(BlockShape.BOX, "purple", "sparkle", 2),
            "rack" to BlockLook(BlockShape.STACK, "blue", "server", 3),
            "queue" to BlockLook(BlockShape.QUEUE, "orange", "queue", 1),
            "topic" to BlockLook(BlockShape.QUEUE, "pink", "queue", 1),
            "message" to BlockLook(BlockShape.SHEET, "orange", "envelope", 2),
            "database" to BlockLook(BlockShape.CYLINDER, "green", "database", 2),
            "replica" to BlockLook(BlockShape.CYLINDER, "green", "copy", 2),
            "shard" to BlockLook(BlockShape.CYLINDER, "green", "table", 2),
            "cache" to BlockLook(BlockShape.CYLINDER, "purple", "cache", 2),
            "storage" to BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2),
            "index" to BlockLook(BlockShape.STACK, "green", "search", 2),
            "key" to BlockLook(BlockShape.SLAB, "red", "key", 1),
            "vault" to BlockLook(BlockShape.BOX, "red", "lock", 2),
            "certificate" to BlockLook(BlockShape.SHEET, "yellow", "certificate", 2),
            "token" to BlockLook(BlockShape.SHEET, "green", "key", 2),
            "monitor" to BlockLook(BlockShape.BOX, "muted", "chart", 2),
            "log" to BlockLook(BlockShape.STACK, "muted", "step", 2),
            "table" to BlockLook(BlockShape.CYLINDER, "green", "table", 2),
            "file" to BlockLook(BlockShape.BOX, "muted", "file", 2),
            "folder" to BlockLook(BlockShape.STACK, "yellow", "folder", 2),
            "box" to BlockLook(BlockShape.BOX, "muted", "box", 2),
        )

    // ---- Aliases: synonyms that resolve to a system look --------------------------------
    private val ALIASES: Map<String, String> =
        linkedMapOf(
            "component" to "service",
            "store" to "database",
            "external" to "internet",
            "actor" to "user",
            "ui" to "client",
            "device" to "client",
        )

    /** The whole vocabulary, for [kinds] and [look] lookups. On a shared key the later map wins. */
    private val ALL: Map<String, BlockLook> =
        SYSTEMS + STEPS + TYPES + ALIASES.mapValues { SYSTEMS.getValue(it.value) }

    /**
     * Returns the key set of the joined map each time it is read. That map is built by map
     * addition from linkedMapOf tables, so it keeps insertion order: system kinds first, then step
     * kinds, then type kinds, then aliases. Alias names count as kinds in their own right. No key
     * appears in more than one table, so the 44 system, 13 step and 11 type kinds plus the 6
     * aliases give 74 entries. OwnLooks returns this same collection as its own kinds, so ids
     * given in its own map never appear here.
     */
    override val kinds: Collection<String> get() = ALL.keys

    /**
     * Matches the kind by exact string equality, with no trimming or case folding. So "Decision"
     * or "loop " give null, while "branch" gives an orange BOX with the decision icon, the same
     * values as "decision". There is no fallback to a generic kind such as "box" or "step", so a
     * caller that wants a default must supply one itself. This form takes no part id. OwnLooks
     * forwards it unchanged to its base catalog and applies its own per-id looks only in the
     * two-argument form.
     */
    override fun look(kind: String): BlockLook? = ALL[kind]
}
