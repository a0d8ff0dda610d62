package com.altatix.scene.look

import com.altatix.scene.model.BlockShape

/**
 * The catalog of block looks: keyword signatures -> [BlockLook].
 */
object BlockLooks {
    /**
     * Base for the schema-type fallback in type(), which swaps only the glyph.
     */
    private val BOX = BlockLook(BlockShape.BOX, "blue", "server", 2)
    /**
     * Returned by system() when no signature keyword matches.
     */
    private val PLAIN = BlockLook(BlockShape.BOX, "muted", "box", 2)

    /**
     * Look for a resource of [kind] (e.g. `aws_lambda_function`), refined by its
     * [detail] and [label]; falls back to a plain box when no keyword matches.
     */
    fun system(
        kind: String,
        detail: String,
        label: String,
    ): BlockLook {
        // Matching is on whole lowercase tokens, not substrings, so "rds" does not match inside
        // "words". For kind "aws_lambda_function" and label "Orders-DB" the tokens are {aws,
        // lambda, function, orders, db}. Because "db" belongs to the database signature, which
        // comes before the compute one, the block gets the database look.
        val words = "$kind $detail $label".lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
        // Empty or punctuation-only input leaves no tokens, so the result is PLAIN.
        return SYSTEM.firstOrNull { (keys, _) -> keys.any { it in words } }?.second ?: PLAIN
    }

    private val SYSTEM: List<Pair<List<String>, BlockLook>> =
        listOf(
            // Checked in order; the first signature with a matching keyword wins.
            listOf("redis", "elasticache", "memcache", "cache") to BlockLook(BlockShape.CYLINDER, "purple", "cache", 2),
            listOf("db", "rds", "dynamo", "database", "postgres", "mysql", "aurora", "sql", "mongo", "table") to
                BlockLook(BlockShape.CYLINDER, "green", "database", 2),
            listOf("sqs", "sns", "queue", "topic", "kafka", "kinesis", "eventbridge", "pubsub", "stream") to
                BlockLook(BlockShape.QUEUE, "orange", "queue", 1),
            listOf("lb", "alb", "elb", "gateway", "cloudfront", "ingress", "route53", "dns", "cdn") to
                BlockLook(BlockShape.BOX, "purple", "gateway", 2),
            listOf("s3", "bucket", "storage", "efs", "blob") to BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2),
            listOf(
                "lambda",
                "function",
                "ecs",
                "eks",
                "instance",
                "container",
                "service",
                "task",
                "cluster",
                "vm",
                "app",
                "server",
            ) to BlockLook(BlockShape.BOX, "blue", "server", 3),
            listOf("iam", "role", "policy", "security", "kms", "secret", "certificate", "acm") to
                BlockLook(BlockShape.SLAB, "red", "lock", 1),
            listOf("vpc", "subnet", "network", "route", "nat") to BlockLook(BlockShape.SLAB, "muted", "network", 1),
            listOf("variable", "output", "local", "provider", "data") to BlockLook(BlockShape.SLAB, "muted", "value", 1),
        )

    val TABLE = BlockLook(BlockShape.CYLINDER, "green", "table", 2)

    /** Look for a workflow step of a given [kind]. */
    fun step(kind: String): BlockLook = Looks.STEPS[kind.lowercase()] ?: BlockLook(BlockShape.SLAB, "muted", "step", 1)

    /** Look for a schema type of a given [kind]. */
    fun type(kind: String): BlockLook = Looks.TYPES.entries.firstOrNull { kind.lowercase().contains(it.key) }?.value ?: BOX.copy(glyph = "class")
}
