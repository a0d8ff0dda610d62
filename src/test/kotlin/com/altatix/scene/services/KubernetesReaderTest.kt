/*
 * Checks KubernetesReader.read, which takes several YAML files of manifests and builds a graph of
 * workloads, ingresses and config maps. Services become no nodes of their own. Instead they link
 * callers to the workloads whose pod labels their selector matches: an Ingress reaches a workload
 * through its backend Service, and an env value naming a Service becomes a call. envFrom config
 * maps become reads that carry no traffic, and files holding template syntax are skipped with a
 * note.
 */
package com.altatix.scene.services

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KubernetesReaderTest {
    /**
     * There are three documents: a two-replica Deployment whose env points at db and whose envFrom
     * reads settings, the Service api selecting it, and an Ingress routing to that Service.
     */
    private val app = """
        apiVersion: apps/v1
        kind: Deployment
        metadata:
          name: api
        spec:
          replicas: 2
          template:
            metadata:
              labels: {app: api}
            spec:
              containers:
                - image: shop/api:1
                  env:
                    - name: DB
                      value: postgres://db:5432
                  envFrom:
                    - configMapRef: {name: settings}
        ---
        apiVersion: v1
        kind: Service
        metadata:
          name: api
        spec:
          selector: {app: api}
        ---
        apiVersion: networking.k8s.io/v1
        kind: Ingress
        metadata:
          name: front
        spec:
          rules:
            - http:
                paths:
                  - backend: {service: {name: api}}
    """.trimIndent()

    private val data = """
        apiVersion: apps/v1
        kind: StatefulSet
        metadata:
          name: db
        spec:
          template:
            metadata:
              labels: {app: db}
            spec:
              containers: [{image: "postgres:16"}]
        ---

        apiVersion: v1
        kind: Service
        metadata:
          name: db
        spec:
          selector: {app: db}
        ---


        apiVersion: v1
        kind: ConfigMap
        metadata:
          name: settings
    """.trimIndent()

    @Test
    fun `a Service reaches the workloads its selector matches`() {
        // chart.yaml holds template braces, so it becomes a note instead of nodes.
        val graph = KubernetesReader.read(mapOf("k8s/app.yaml" to app, "k8s/data.yaml" to data, "k8s/chart.yaml" to "kind: {{ .Values.kind }}"))
        assertEquals(
            listOf("Deployment/api", "Ingress/front", "StatefulSet/db", "ConfigMap/settings"),
            graph.nodes.map { it.id },
        )
        assertEquals(
            listOf(
                "Ingress/front>Deployment/api via Service api true",
                "Deployment/api>StatefulSet/db calls db true",
                "Deployment/api>ConfigMap/settings reads false",
            ),
            graph.links.map { "${it.from}>${it.to} ${it.label} ${it.traffic}" },
        )
        val api = graph.nodes.first()
        // The detail stacks the kind, the image and the replica count on separate lines.
        assertEquals("Deployment\nshop/api:1\n2 replicas", api.detail)
        assertEquals(2, api.line)
        assertEquals(27, graph.nodes[1].line)
        // Blank lines after a "---" do not move the kind: line earlier.
        assertEquals(23, graph.nodes[3].line)
        // The postgres image makes the StatefulSet a data node.
        assertEquals("data", graph.nodes[2].role)
        assertEquals(listOf("k8s/chart.yaml is a template (Helm), not read."), graph.notes)
    }

    @Test
    fun `only YAML with an apiVersion and a top-level kind is a manifest`() {
        assertTrue(KubernetesReader.isManifest(data))
        // A compose file has no apiVersion.
        assertFalse(KubernetesReader.isManifest("services:\n  web:\n    image: nginx"))
        // This kind sits under items, not at the top level.
        assertFalse(KubernetesReader.isManifest("apiVersion: v1\nitems:\n  - kind: Pod"))
    }
}
