/*
 * Checks ComposeReader.read, which turns a compose file's text into a graph of service nodes and
 * links, and ServiceRoles, which picks a role and logo from an image name. Links come from
 * depends_on, from links entries and from environment values that name another service. Text that
 * cannot be read gives an empty graph with a note rather than an exception.
 */
package com.altatix.scene.services

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ComposeReaderTest {
    /**
     * web depends on api, and api links cache under the alias redis and names db inside a URL.
     * worker names queue in an environment map and also names database, which is not a service and
     * so links nothing.
     */
    private val compose = """
        services:
          web:
            build: .
            ports: ["8080:80"]
            depends_on:
              api:
                condition: service_healthy
          api:
            image: registry:5000/shop/api:2
            ports:
              - "9000"
              - target: 9001
                published: 9001
            links: ["cache:redis"]
            environment:
              - DATABASE_URL=postgres://db:5432/shop
          worker:
            image: shop/worker
            depends_on:
              api:
                condition: service_started
            environment:
              BROKER: amqp://queue
              OTHER: database
          db:
            image: postgres:16
          cache:
            image: redis:7
          queue:
            image: rabbitmq:3
    """.trimIndent()

    @Test
    fun `depends_on, links and environment references become links between services`() {
        val graph = ComposeReader.read("deploy/compose.yaml", compose)
        // The title is the file name without its folder.
        assertEquals("compose.yaml", graph.title)
        assertEquals(
            listOf("web>api depends on", "api>cache links", "api>db uses", "worker>api depends on", "worker>queue uses"),
            graph.links.map { "${it.from}>${it.to} ${it.label}" },
        )
        val web = graph.nodes.first { it.id == "web" }
        // A build: . service is marked built here. Its detail lists its short-form ports, and its
        // line, 2, is the line of its key.
        assertEquals(ServiceNode("web", "web", "built here", "built from this folder\nports 8080:80", "run", "deploy/compose.yaml", 2), web)
        // api's own key is on line 8, below the api: under web's depends_on; a long-syntax port is left out.
        assertEquals(8, graph.nodes[1].line)
        assertEquals("image registry:5000/shop/api:2\nports 9000", graph.nodes[1].detail)
        // web, api and worker run, while the postgres, redis and rabbitmq images give data, cache
        // and queue.
        assertEquals(listOf("run", "run", "run", "data", "cache", "queue"), graph.nodes.map { it.role })
        assertEquals("postgresql", graph.nodes.first { it.id == "db" }.logo)
    }

    @Test
    fun `text that is not YAML or declares no services gives an empty graph with a message`() {
        val broken = ComposeReader.read("compose.yaml", "services: [unclosed")
        assertEquals(emptyList<ServiceNode>(), broken.nodes)
        // Unclosed flow syntax makes the parse fail, and the note keeps the parser's message after
        // the colon.
        assertEquals(true, broken.notes.single().startsWith("compose.yaml could not be read as YAML: "))
        // Valid YAML without services gives a note too.
        assertEquals(listOf("compose.yaml has no services."), ComposeReader.read("compose.yaml", "version: '3'").notes)
    }

    @Test
    fun `an image name gives its role and logo`() {
        // A known name inside a longer path still matches, so postgres-exporter reads as data, and
        // an unknown image falls back to run.
        assertEquals(
            listOf("cache", "data", "queue", "front", "files", "run"),
            listOf("valkey/valkey", "ghcr.io/x/postgres-exporter:1", "bitnami/kafka", "nginx:1.27", "minio/minio", "myapp:1.0").map(ServiceRoles::ofImage),
        )
        // A registry host with a port and a library prefix still give the postgresql logo. An
        // unknown image has no logo.
        assertEquals("postgresql", ServiceRoles.logoOf("registry:5000/library/postgres:16"))
        assertEquals(null, ServiceRoles.logoOf("myapp"))
    }
}
