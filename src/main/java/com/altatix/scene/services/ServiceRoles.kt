package com.altatix.scene.services

/** Guesses what a service is for from its image. */
object ServiceRoles {

    /**
     * Words match as substrings of the image name, so one word covers variants, e.g. "postgres"
     * also matches "postgres-exporter".
     */
    private val RULES: List<Pair<String, List<String>>> = listOf(
        "cache" to listOf("redis", "memcached", "valkey", "keydb", "dragonfly"),
        "data" to listOf(
            "postgres", "postgis", "mysql", "mariadb", "mongo", "cassandra", "cockroach",
            "clickhouse", "elasticsearch", "opensearch", "neo4j", "dynamodb", "mssql",
            "oracle", "timescale", "influxdb", "couchdb",
        ),
        "queue" to listOf(
            "rabbitmq", "kafka", "nats", "redpanda", "activemq", "zookeeper", "pulsar",
            "localstack", "elasticmq", "mosquitto", "emqx",
        ),
        "front" to listOf("nginx", "traefik", "envoy", "caddy", "haproxy", "kong", "apache", "httpd"),
        "files" to listOf("minio", "azurite", "seaweedfs"),
    )

    /**
     * Logo slugs keyed by an image name fragment. The first entry whose fragment
     * occurs in the image name wins.
     */
    private val LOGOS: List<Pair<String, String>> = listOf(
        // data + cache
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
        // search family
        "elasticsearch" to "elasticsearch",
        "opensearch" to "opensearch",
        "kibana" to "kibana",
        "logstash" to "logstash",
        "neo4j" to "neo4j",
        "influxdb" to "influxdb",
        "couchdb" to "apachecouchdb",
        "couchbase" to "couchbase",
        // queues
        "rabbitmq" to "rabbitmq",
        "kafka" to "apachekafka",
        "zookeeper" to "apache",
        "pulsar" to "apachepulsar",
        "nats" to "natsdotio",
        "activemq" to "apache",
        "mosquitto" to "eclipsemosquitto",
        // edge
        "nginx" to "nginx",
        "traefik" to "traefikproxy",
        "envoy" to "envoyproxy",
        "caddy" to "caddy",
        "haproxy" to "haproxy",
        "kong" to "kong",
        "httpd" to "apache",
        // storage / identity
        "minio" to "minio",
        "keycloak" to "keycloak",
        "vault" to "vault",
        "consul" to "consul",
        // observability
        "grafana" to "grafana",
        "prometheus" to "prometheus",
        "jaeger" to "jaeger",
        "opentelemetry" to "opentelemetry",
        "sentry" to "sentry",
        "temporal" to "temporal",
    )

    /** Logo slug for an image, or null when we have no logo for it. */
    fun logoOf(image: String): String? {
        // Drops everything up to the last slash and then the tag, so
        // "registry:5000/library/postgres:16" becomes "postgres"; stripping the path first keeps a
        // registry port's colon from cutting the name short.
        val name = image.lowercase().substringAfterLast('/').substringBefore(':')
        // Slugs match as substrings of the bare name too, and the first listed entry wins.
        return LOGOS.firstOrNull { (needle, _) -> name.contains(needle) }?.second
    }

    /** Role for a docker image; anything unrecognised is "run". */
    fun ofImage(image: String): String {
        val n = image.lowercase().substringAfterLast('/').substringBefore(':')
        // The first group in RULES order with any matching word wins, so cache beats data;
        // "myapp:1.0" matches nothing and gets "run".
        return RULES.firstOrNull { (_, words) -> words.any { n.contains(it) } }?.first ?: "run"
    }
}
