package app.scene

import com.altatix.scene.services.ServiceGraph
import com.altatix.scene.services.ServiceLink
import com.altatix.scene.services.ServiceNode
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Builds a [ServiceGraph] from Kubernetes manifest texts.
 * Workloads, Ingresses, ConfigMaps, Secrets and PersistentVolumeClaims become
 * nodes on the canvas; links connect an Ingress to the workload behind it
 * (through the Service selector), a workload to the workloads of another
 * Service its containers call (matched by the service name in env values),
 * and a workload to the ConfigMaps/Secrets/PersistentVolumeClaims its pod spec
 * references. Helm `{{ }}` templates and unparseable documents become warnings
 * instead of failures.
 */
object ServiceGraphBuilder {

    /**
     * Both markers are needed, and kind must start a line, so an indented kind alone does not
     * count.
     */
    fun looksLikeManifest(text: String): Boolean =
        text.contains("apiVersion:") && Regex("""(?m)^kind:\s*\w+""").containsMatchIn(text)

    fun buildGraph(sources: Map<String, String>): ServiceGraph {
        val warnings = mutableListOf<String>()
        val docs = mutableListOf<ManifestDoc>()
        for ((source, text) in sources) {
            // Any "{{" anywhere in the file, even in a comment, skips the whole file.
            if (text.contains("{{")) {
                warnings += "$source is a template (Helm), not read."
                continue
            }
            // The 0-based line where each chunk starts: 0 for the first, then each "---" line, since
            // the split consumes only its dashes and trailing spaces or tabs, not its line break.
            // Entries line up with the chunks from the split below by index.
            val lineStarts = listOf(0) + text.lines()
                .mapIndexedNotNull { i, line -> if (line.trimEnd() == "---") i else null }
            val chunks = text.split(Regex("""(?m)^---[ \t]*$"""))
            chunks.forEachIndexed { index, chunk ->
                val root = try {
                    yamlMapper.readTree(chunk)
                } catch (e: Exception) {
                    warnings += "A document in $source could not be read."
                    null
                }
                // Documents that are not mappings or have no kind are dropped without a warning.
                if (root != null && root.isObject && root.has("kind")) {
                    val offset = lineStarts.getOrElse(index) { 0 }
                    docs += ManifestDoc(root, source, offset + lineNumberOf(chunk, "kind:"))
                }
            }
        }

        val workloads = docs.filter { kindOf(it) in workloadKinds }
        val nodes = docs.filter { kindOf(it) in nodeKinds }.map { doc ->
            val kind = kindOf(doc)
            val images = podSpec(doc)?.get("containers")
                ?.mapElements { it.containerImage() }
                ?.filter { it.isNotEmpty() }
                .orEmpty()
            // A workload takes the first image category other than "run", and "run" if there is
            // none.
            val category = when {
                kind == "Secret" -> "settings"
                kind == "PersistentVolumeClaim" -> "files"
                kind == "Ingress" -> "front"
                kind == "ConfigMap" -> "settings"
                else -> images.map(ImageCatalog::categoryOf).firstOrNull { it != "run" }
                    ?: "run"
            }
            val replicas = doc.root.at("/spec/replicas")
            val detail = listOfNotNull(
                kind,
                images.joinToString(", ").takeIf { it.isNotBlank() },
                if (replicas.isNumber) "${replicas.asInt()} replicas" else null,
            ).joinToString("\n")
            ServiceNode(
                id = kindAndName(doc),
                name = resourceName(doc),
                kind = kind,
                detail = detail,
                role = category,
                file = doc.source,
                line = doc.line,
                logo = images.firstNotNullOfOrNull(ImageCatalog::vendorFor),
            )
        }

        // Service name → the workloads whose pods match its selector.
        val serviceBackends = docs.filter { kindOf(it) == "Service" }.associate { service ->
            val selector = service.root.at("/spec/selector").let { sel ->
                if (sel.isObject) sel.propertyNames().associateWith { sel[it].asString() } else emptyMap()
            }
            // An empty or missing selector matches no workloads rather than all of them. If two
            // Services share a name, the later one replaces the earlier in this map.
            resourceName(service) to workloads
                .filter { selector.isNotEmpty() && selector.all { (k, v) -> podLabels(it)[k] == v } }
                .map(::kindAndName)
        }

        val links = mutableListOf<ServiceLink>()

        // Ingress → the workloads behind the Services it routes to.
        for (ingress in docs.filter { kindOf(it) == "Ingress" }) {
            for (serviceName in ingressBackendNames(ingress.root)) {
                for (target in serviceBackends[serviceName].orEmpty()) {
                    links += ServiceLink(kindAndName(ingress), target, "via Service $serviceName", true)
                }
            }
        }

        // workload → containers reference a Service by DNS name in env values.
        for (workload in workloads) {
            val spec = podSpec(workload) ?: continue
            val envValues = spec.get("containers")
                ?.mapElements { c -> c.get("env")?.mapValues { it.envValue() }.orEmpty() }
                ?.flatten()
                .orEmpty()
            val from = kindAndName(workload)
            for ((serviceName, targets) in serviceBackends) {
                val dns = Regex("""(^|[/@:\s])${Regex.escape(serviceName)}([.:/\s]|$)""")
                if (envValues.any(dns::containsMatchIn)) {
                    for (target in targets) {
                        // A workload whose env names its own Service gets no link to itself.
                        if (target != from) links += ServiceLink(from, target, "calls $serviceName", true)
                    }
                }
            }

            spec.collectReferencedNames("configMap").forEach {
                links += ServiceLink(from, "ConfigMap/$it", "reads", false)
            }
            spec.collectReferencedNames("secret").forEach {
                links += ServiceLink(from, "Secret/$it", "reads", false)
            }
            spec.get("volumes")?.mapValues { v -> v.at("/persistentVolumeClaim/claimName").asString(null) }
                .orEmpty()
                .forEach {
                    links += ServiceLink(from, "PersistentVolumeClaim/$it", "mounts", false)
                }
        }

        val nodeIds = nodes.map { it.id }.toSet()
        return ServiceGraph(
            title = "Kubernetes",
            nodes = nodes,
            links = links.filter { it.from in nodeIds && it.to in nodeIds }.distinctBy { it.from to it.to },
            notes = warnings,
        )
    }

    private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()

    private val workloadKinds = setOf(
        "Deployment", "StatefulSet", "DaemonSet", "Job", "CronJob", "Pod", "ReplicaSet",
    )
    private val nodeKinds = workloadKinds + setOf("Ingress", "ConfigMap", "Secret", "PersistentVolumeClaim")

    private class ManifestDoc(val root: JsonNode, val source: String, val line: Int)

    /**
     * Only documents that have kind reach here, so get("kind") is not null.
     */
    private fun kindOf(doc: ManifestDoc): String = doc.root.get("kind").asString()

    /**
     * A document without metadata.name gets an empty name, so its id is "Kind/".
     */
    private fun resourceName(doc: ManifestDoc): String = doc.root.at("/metadata/name").asString("")

    private fun kindAndName(doc: ManifestDoc): String = "${kindOf(doc)}/${resourceName(doc)}"

    /** 1-based number of the first line starting with [prefix], or 1 if there is none. */
    private fun lineNumberOf(text: String, prefix: String): Int =
        text.lines().indexOfFirst { it.startsWith(prefix) }.coerceAtLeast(0) + 1

    private fun JsonNode.containerImage(): String = get("image")?.asString() ?: ""

    private fun JsonNode.envValue(): String? = get("value")?.asString()

    /** The pod template spec of a workload (or the pod's own spec for a bare Pod). */
    private fun podSpec(doc: ManifestDoc): JsonNode? {
        val spec = when (kindOf(doc)) {
            "Pod" -> doc.root.get("spec")
            "CronJob" -> doc.root.at("/spec/jobTemplate/spec/template/spec")
            else -> doc.root.at("/spec/template/spec")
        }
        // at() yields a missing node rather than null, and a bare Pod may lack spec, so only an
        // object counts as a spec.
        return spec?.takeIf { it.isObject }
    }

    private fun podLabels(doc: ManifestDoc): Map<String, String> {
        val labels = when (kindOf(doc)) {
            "Pod" -> doc.root.at("/metadata/labels")
            "CronJob" -> doc.root.at("/spec/jobTemplate/spec/template/metadata/labels")
            else -> doc.root.at("/spec/template/metadata/labels")
        }
        return if (labels.isObject) labels.propertyNames().associateWith { labels[it].asString() } else emptyMap()
    }

    private fun ingressBackendNames(root: JsonNode): List<String> {
        fun backendName(b: JsonNode): String? =
            b.at("/backend/service/name").asString(null) ?: b.at("/backend/serviceName").asString(null)
        val names = mutableListOf<String>()
        root.at("/spec/defaultBackend/service/name").asString(null)?.let(names::add)
        root.at("/spec/rules").mapElements { rule ->
            rule.at("/http/paths").mapElements { backendName(it)?.let(names::add) }
        }
        // Each Service is listed once, so an Ingress routing several paths to it yields one link
        // per workload.
        return names.distinct()
    }

    /** Names referenced via envFrom/env valueFrom (refKind = configMap/secret) and volume source. */
    private fun JsonNode.collectReferencedNames(refKind: String): List<String> {
        val names = mutableListOf<String>()
        get("containers")?.mapElements { container ->
            container.get("envFrom")?.mapElements { it.at("/${refKind}Ref/name").asString(null)?.let(names::add) }
            container.get("env")
                ?.mapElements { it.at("/valueFrom/${refKind}KeyRef/name").asString(null)?.let(names::add) }
        }
        // Secret volumes name their source with secretName, ConfigMap volumes with name.
        val volumeSource = if (refKind == "secret") "/secret/secretName" else "/configMap/name"
        get("volumes")?.mapElements { it.at(volumeSource).asString(null)?.let(names::add) }
        return names.distinct()
    }
}
