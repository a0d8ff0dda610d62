package app.scene

import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.BlockShape

/**
 * Resolves block look hints to [BlockLook]s: by keyword groups found in free text,
 * by flow-look name, and by code-look keys contained in a signature.
 */
object BlockLookResolver {

    private val componentLook = BlockLook(BlockShape.BOX, "blue", "server", 2)
    private val classLook = BlockLook(BlockShape.BOX, "blue", "class", 2)
    private val defaultLook = BlockLook(BlockShape.BOX, "muted", "box", 2)
    private val tableLook = BlockLook(BlockShape.CYLINDER, "green", "table", 2)

    // Checked in order; the first group with a matching word wins.
    private val ComponentKeywordGroups: List<Pair<List<String>, BlockLook>> = listOf(
        listOf("redis", "elasticache", "memcache", "cache") to
            BlockLook(BlockShape.CYLINDER, "purple", "cache", 2),
        listOf("db", "rds", "dynamo", "database", "postgres", "mysql",
            "aurora", "sql", "mongo", "table") to
            BlockLook(BlockShape.CYLINDER, "green", "database", 2),
        listOf("sqs", "sns", "queue", "topic", "kafka", "kinesis",
            "eventbridge", "pubsub", "stream") to
            BlockLook(BlockShape.QUEUE, "orange", "queue", 1),
        listOf("lb", "alb", "elb", "gateway", "cloudfront", "ingress",
            "route53", "dns", "cdn") to
            BlockLook(BlockShape.BOX, "purple", "gateway", 2),
        listOf("s3", "bucket", "storage", "efs", "blob") to
            BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2),
        listOf("lambda", "function", "ecs", "eks", "instance",
            "container", "service", "task", "cluster", "vm", "app", "server") to
            BlockLook(BlockShape.BOX, "blue", "server", 3),
        listOf("iam", "role", "policy", "security", "kms",
            "secret", "certificate", "acm") to
            BlockLook(BlockShape.SLAB, "red", "lock", 1),
        listOf("vpc", "subnet", "network", "route", "nat") to
            BlockLook(BlockShape.SLAB, "muted", "network", 1),
        listOf("variable", "output", "local", "provider", "data") to
            BlockLook(BlockShape.SLAB, "muted", "value", 1),
    )

    /**
     * Infer a [BlockLook] from a free-text hint, matching whole alphanumeric words
     * against keyword groups so an unrelated word can't false-match a group substring.
     * Falls back to a muted box.
     */
    fun resolveByKeywords(stack: String, container: String, component: String): BlockLook {
        // Parts are joined with spaces so words from separate arguments never fuse; empty or
        // symbol-only input yields no words and the muted box.
        val haystack = "$stack $container $component".lowercase()
        // Any non-ASCII-alphanumeric splits words, so "load-balancer" gives "load" and "balancer",
        // and "dbs" does not match "db".
        val words = haystack.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()

        // Group order settles ties: "redis db" gets the cache look and "security service" the
        // server look, since those groups come first.
        for ((keywords, look) in ComponentKeywordGroups) {
            if (keywords.any { it in words }) return look
        }
        return defaultLook
    }

    /**
     * Map a flow-block look name to a concrete [BlockLook], falling back to a generic
     * muted step.
     */
    fun findLookByName(key: String): BlockLook {
        val normalizedKey = key.lowercase()
        // Only flow keys are searched, so architecture or code keys such as "queue" get the step
        // fallback.
        return DefaultLookProvider.getFlowLooks()[normalizedKey]
            ?: BlockLook(BlockShape.SLAB, "muted", "step", 1)
    }

    /**
     * Pick the code look whose key is contained in the lowercased signature, falling
     * back to a class look.
     */
    fun findLookContaining(signature: String): BlockLook {
        // Keys are tested as substrings in map order, so "enum class Color" gets the class look
        // rather than enum, and "constructor" wins over "struct".
        return DefaultLookProvider.getCodeLooks().entries
            .firstOrNull { signature.lowercase().contains(it.key) }?.value ?: classLook
    }

    fun getTableLook(): BlockLook = tableLook
}
