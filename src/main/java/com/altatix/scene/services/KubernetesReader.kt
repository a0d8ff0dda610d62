package com.altatix.scene.services

import com.altatix.jackson.mapElements
import com.altatix.jackson.mapNotNullElements
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

object KubernetesReader {

    private val YAML: YAMLMapper = YAMLMapper.builder().build()

    private val WORKLOADS = setOf("Deployment", "StatefulSet", "DaemonSet", "Job", "CronJob", "Pod", "ReplicaSet")

    // Looks like Kubernetes YAML: an apiVersion and a top-level kind line.
    fun isManifest(text: String): Boolean =
        text.contains("apiVersion:") && Regex("""(?m)^kind:\s*\w+""").containsMatchIn(text)

    // Reads the Kubernetes objects out of every manifest file and links them:
    // a Service routes traffic to the workloads it selects, an Ingress routes
    // to Services, and containers read settings and files out of config maps,
    // secrets and claims. Keeps, for each object, which file and line it came from.
    fun read(files: Map<String, String>): ServiceGraph {
        val notes = mutableListOf<String>()

        // Every kind that becomes a node: the workloads, then the objects
        // they are connected to.
        val supportKinds = WORKLOADS + setOf("Ingress", "ConfigMap", "Secret", "PersistentVolumeClaim")

        // Parse the YAML. Template files ({{ .Values.x }}) like Helm charts
        // can't be read without rendering them, so they're skipped with a note.
        // A multi-document file yields one Doc per document that has a kind.
        val docs = files.flatMap { (path, text) ->
            when {
                // Any "{{" anywhere in the file skips the whole file, even when it only appears
                // inside a quoted value.
                text.contains("{{") -> {
                    notes += "$path is a template (Helm), not read."
                    emptyList()
                }
                else -> {
                    // Lines before each YAML document, so a node can be traced
                    // back to where it lives in its file. A part after a "---"
                    // starts on that line, since the split pattern consumes
                    // only its dashes and trailing spaces or tabs, not its line break.
                    val starts = listOf(0) + text.lines().withIndex()
                        .filter { (_, line) -> line.trimEnd() == "---" }
                        .map { (i, _) -> i }
                    text.split(Regex("""(?m)^---[ \t]*$"""))
                        .mapIndexedNotNull { i, part ->
                            val node = try {
                                YAML.readTree(part)
                            } catch (e: Exception) {
                                notes += "A document in $path could not be read."
                                null
                            }
                            if (node?.isObject == true && node.has("kind"))
                                // Falls back to 0 when there are more parts than recorded "---"
                                // lines. Parts that aren't an object with a kind are dropped,
                                // including an empty part before a leading "---".
                                Doc(node, path, (starts.getOrElse(i) { 0 }) + lineOf(part, "kind:"))
                            else null
                        }
                }
            }
        }

        fun Doc.kind() = node["kind"].asString()
        // A missing name gives "", so the id becomes "Kind/".
        fun Doc.name() = node.at("/metadata/name").asString("")
        fun Doc.id() = "${kind()}/${name()}"

        val workloads = docs.filter { it.kind() in WORKLOADS }
        val services = docs.filter { it.kind() == "Service" }

        fun Doc.podSpec(): JsonNode? = when (kind()) {
            "Pod" -> node["spec"]
            "CronJob" -> node.at("/spec/jobTemplate/spec/template/spec")
            else -> node.at("/spec/template/spec")
        }?.takeIf { it.isObject }

        fun Doc.podLabels(): Map<String, String> {
            val labels = when (kind()) {
                "Pod" -> node.at("/metadata/labels")
                "CronJob" -> node.at("/spec/jobTemplate/spec/template/metadata/labels")
                else -> node.at("/spec/template/metadata/labels")
            }
            return if (labels.isObject) labels.propertyNames().associateWith { labels[it].asString() } else emptyMap()
        }

        fun Doc.backends(): List<String> {
            val out = mutableListOf<String>()
            // Accepts both the backend.service.name shape and the older serviceName key.
            node.at("/spec/defaultBackend/service/name").asString(null)?.let { out += it }
            node.at("/spec/rules").mapElements { rule ->
                rule.at("/http/paths").mapElements { p ->
                    (p.at("/backend/service/name").asString(null) ?: p.at("/backend/serviceName").asString(null))
                        ?.let { out += it }
                }
            }
            // A Service named by several paths is linked only once.
            return out.distinct()
        }

        // What a pod reads out of config maps or secrets, whether injected
        // whole as environment or single values, or mounted as a volume.
        fun JsonNode.refs(key: String): List<String> {
            val out = mutableListOf<String>()
            this["containers"]?.mapElements { c ->
                c["envFrom"]?.mapElements { it.at("/${key}Ref/name").asString(null)?.let(out::add) }
                c["env"]?.mapElements { e -> e.at("/valueFrom/${key}KeyRef/name").asString(null)?.let(out::add) }
            }
            this["volumes"]?.mapElements { v ->
                (if (key == "secret") v.at("/secret/secretName") else v.at("/configMap/name")).asString(null)?.let(out::add)
            }
            return out.distinct()
        }

        // The container images of the object's pod, empty ones dropped.
        fun Doc.images(): List<String> =
            podSpec()?.get("containers")?.mapElements { it["image"]?.asString().orEmpty() }.orEmpty().filter { it.isNotEmpty() }

        fun Doc.role(): String {
            if (kind() == "Secret") return "settings"
            if (kind() == "PersistentVolumeClaim") return "files"
            if (kind() == "Ingress") return "front"
            if (kind() == "ConfigMap") return "settings"
            // Fixed kinds come first. A workload takes the role of its first image that isn't
            // "run", and "run" if it has no images.
            return images().map(ServiceRoles::ofImage).firstOrNull { it != "run" } ?: "run"
        }

        // Services are not in supportKinds, so they never become nodes. Traffic is linked straight
        // from the Ingress or the caller to the selected workloads.
        val nodes = docs.filter { it.kind() in supportKinds }.map { d ->
            val images = d.images()
            ServiceNode(
                id = d.id(), name = d.name(), kind = d.kind(),
                detail = listOfNotNull(
                    d.kind(),
                    images.joinToString(", ").takeIf { it.isNotBlank() },
                    d.node.at("/spec/replicas").let { if (it.isNumber) "${it.asInt()} replicas" else null }
                ).joinToString("\n"),
                role = d.role(),
                file = d.file, line = d.line,
                logo = images.firstNotNullOfOrNull(ServiceRoles::logoOf)
            )
        }

        val known = nodes.map { it.id }.toSet()

        // Who selects what: each Service matches workloads by its selector,
        // so traffic can be traced to the objects it actually lands on.
        val selects: Map<String, List<String>> = services.associate { s ->
            val selector = s.node.at("/spec/selector").let {
                if (it.isObject) it.propertyNames().associateWith { key -> it[key].asString() } else emptyMap()
            }
            s.name() to workloads
                .filter { w -> selector.isNotEmpty() && selector.all { (k, v) -> w.podLabels()[k] == v } }
                .map { it.id() }
        }

        val links = mutableListOf<ServiceLink>()

        // The front door: an Ingress routes to a Service, which routes to pods.
        docs.filter { it.kind() == "Ingress" }.forEach { ing ->
            ing.backends().forEach { svc ->
                selects[svc].orEmpty().forEach { target ->
                    links += ServiceLink(ing.id(), target, "via Service $svc", traffic = true)
                }
            }
        }

        workloads.forEach { w ->
            val pod = w.podSpec() ?: return@forEach
            // Only literal env values count; valueFrom entries have no "value" and are skipped.
            val env = pod["containers"]?.mapElements { c ->
                c["env"]?.mapNotNullElements { it["value"]?.asString() }.orEmpty()
            }.orEmpty().flatten()

            // Who this pod calls: an env value that names a Service
            // (matched by whole word, so "user" doesn't catch "users").
            selects.forEach { (svc, targets) ->
                val named = env.any { Regex("""(^|[/@:\s])${Regex.escape(svc)}([.:/\s]|$)""").containsMatchIn(it) }
                // A workload never gets a call link to itself, even when its env names a Service
                // that selects it.
                if (named) targets.filter { it != w.id() }.forEach { target ->
                    links += ServiceLink(w.id(), target, "calls $svc", traffic = true)
                }
            }

            // A reference to a config map that isn't in the files is dropped by the known-id
            // filter below.
            pod.refs("configMap").forEach { name ->
                links += ServiceLink(w.id(), "ConfigMap/$name", "reads", traffic = false)
            }
            pod.refs("secret").forEach { name ->
                links += ServiceLink(w.id(), "Secret/$name", "reads", traffic = false)
            }
            pod["volumes"]?.mapNotNullElements { it.at("/persistentVolumeClaim/claimName").asString(null) }
                .orEmpty()
                .forEach { name ->
                    links += ServiceLink(w.id(), "PersistentVolumeClaim/$name", "mounts", traffic = false)
                }
        }

        // Keep only links between objects that exist, then de-duplicate.
        val linked = links
            .filter { it.from in known && it.to in known }
            .distinctBy { it.from to it.to }

        return ServiceGraph("Kubernetes", nodes, linked, notes)
    }

    // 1-based line of the first line in the part that starts with the key, or 1.
    private fun lineOf(part: String, key: String): Int =
        part.lines().indexOfFirst { it.startsWith(key) }.coerceAtLeast(0) + 1

    private class Doc(val node: JsonNode, val file: String, val line: Int)
}
