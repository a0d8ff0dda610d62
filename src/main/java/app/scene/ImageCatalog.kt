/*
 * Classifies container image references by category and vendor slug. Both lookups normalize the
 * reference the same way: lowercase, keep the last path segment, drop the tag, then
 * substring-match against ordered lists where the first hit wins.
 */
package app.scene

/**
 * A small map from image name to category and vendor. The first entry whose name the repository
 * name contains wins.
 */
object ImageCatalog {

    /**
     * Order matters because matching is by substring and stops at the first category with any
     * contained needle; for example, "mongo-express" lands in "data".
     */
    private val categories: List<Pair<String, List<String>>> = listOf(
        "cache" to listOf("redis", "memcached", "valkey", "keydb", "dragonfly"),
        "data" to listOf("postgres", "postgis", "mysql", "mariadb", "mongo", "cassandra", "cockroach", "clickhouse", "elasticsearch", "opensearch", "neo4j", "dynamodb", "mssql", "oracle", "timescale", "influxdb", "couchdb"),
        "queue" to listOf("rabbitmq", "kafka", "nats", "redpanda", "activemq", "zookeeper", "pulsar", "localstack", "elasticmq", "mosquitto", "emqx"),
        "front" to listOf("nginx", "traefik", "envoy", "caddy", "haproxy", "kong", "apache", "httpd"),
        "files" to listOf("minio", "azurite", "seaweedfs"),
    )

    /** Vendor slug wanted for an image name. */
    private val vendorSlugs: List<Pair<String, String>> = listOf(
        "redis" to "redis",
        "valkey" to "redis",
        "postgis" to "postgresql",
        "postgres" to "postgresql",
        "timescale" to "timescale",
        "mysql" to "mysql",
        "mariadb" to "mariadb",
        "mongo" to "mongodb",
        "cassandra" to "apachecassandra",
        "scylla" to "scylladb",
        "cockroach" to "cockroachlabs",
        "clickhouse" to "clickhouse",
        "elasticsearch" to "elasticsearch",
        "opensearch" to "opensearch",
        "kibana" to "kibana",
        "logstash" to "logstash",
        "neo4j" to "neo4j",
        "influxdb" to "influxdb",
        "couchdb" to "apachecouchdb",
        "couchbase" to "couchbase",
        "rabbitmq" to "rabbitmq",
        "kafka" to "apachekafka",
        "zookeeper" to "apache",
        "pulsar" to "apachepulsar",
        "nats" to "natsdotio",
        "activemq" to "apache",
        "mosquitto" to "eclipsemosquitto",
        "nginx" to "nginx",
        "traefik" to "traefikproxy",
        "envoy" to "envoyproxy",
        "caddy" to "caddy",
        "haproxy" to "haproxy",
        "kong" to "kong",
        "httpd" to "apache",
        "minio" to "minio",
        "keycloak" to "keycloak",
        "vault" to "vault",
        "consul" to "consul",
        "grafana" to "grafana",
        "prometheus" to "prometheus",
        "jaeger" to "jaeger",
        "opentelemetry" to "opentelemetry",
        "sentry" to "sentry",
        "temporal" to "temporal",
    )

    /** Vendor slug for an image ref, or null when no known vendor matches. */
    fun vendorFor(imageRef: String): String? {
        // The part after the last slash is taken before cutting at the colon, so a registry port
        // is dropped. For example, "localhost:5000/library/Redis:7" becomes "redis".
        val repo = imageRef.lowercase().substringAfterLast('/').substringBefore(':')
        // Pairs are scanned in list order and the first contained key wins. For example,
        // "bitnami/redis-sentinel" yields "redis"; with no match the result is null.
        return vendorSlugs.firstOrNull { repo.contains(it.first) }?.second
    }

    /** Category for an image ref; unknown images read as workloads ("run"). */
    fun categoryOf(imageRef: String): String {
        val repo = imageRef.lowercase().substringAfterLast('/').substringBefore(':')
        // Images with a vendor can still fall through to "run"; for example, "grafana/grafana" has
        // a slug but appears in no category list.
        return categories.firstOrNull { (_, needles) -> needles.any { repo.contains(it) } }?.first ?: "run"
    }
}
