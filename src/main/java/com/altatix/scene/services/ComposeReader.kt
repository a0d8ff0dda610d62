package com.altatix.scene.services

import com.altatix.jackson.mapElements
import com.altatix.jackson.mapNotNullElements
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Reads a docker-compose file into the service map. */
object ComposeReader {
    private val YAML = YAMLMapper.builder().build()

    fun read(path: String, text: String): ServiceGraph {
        val root = try {
            YAML.readTree(text)
        } catch (error: Exception) {
            // A file that is not valid YAML gives an empty graph with one note instead of
            // throwing, using only the first line of the parser message.
            return ServiceGraph(path, emptyList(), emptyList(),
                listOf("$path could not be read as YAML: ${error.message?.lineSequence()?.firstOrNull()}"))
        }
        val services = root?.get("services")?.takeIf { it.isObject }
            ?: return ServiceGraph(path, emptyList(), emptyList(), listOf("$path has no services."))
        val lines = text.lines()
        // indexOfFirst gives -1 when there is no bare "services:" line, so the search then starts
        // at 0.
        val start = (lines.indexOfFirst { it.trimEnd() == "services:" }).coerceAtLeast(0)
        // Service keys stand at the indent of the first line under services:, so a key of the same
        // name nested deeper, such as under another service's depends_on, is not taken.
        val indent = lines.drop(start + 1).firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("#") }
            ?.takeWhile { it.isWhitespace() }.orEmpty()
        val names = services.propertyNames().toList()

        val nodes = names.map { name ->
        val service = services.get(name)
        val image = service.get("image")?.asString()
        val built = service.has("build")
        // A port in the long syntax, a map of target and published, is not a plain value and is
        // left out.
        val ports = service.get("ports")?.mapNotNullElements { it.asString(null) }.orEmpty()
        // Line numbers are 1-based. A service whose key is not on its own indented line falls back
        // to line 1.
        val line = ((start until lines.size)
            .firstOrNull { index ->
                indent.isNotEmpty() && lines[index].matches(Regex("""^${Regex.escape(indent)}${Regex.escape(name)}:\s*$"""))
            }?.plus(1)) ?: 1
        val source = image ?: if (built) "built here" else "service"
        val details = listOfNotNull(
            image?.let { "image $it" },
            if (built) "built from this folder" else null,
            if (ports.isNotEmpty()) "ports ${ports.joinToString()}" else null,
        ).joinToString("\n")
        val role = image?.let(ServiceRoles::ofImage) ?: "run"
        val logo = image?.let(ServiceRoles::logoOf)
            ServiceNode(name, name, source, details, role, path, line, logo)
        }

        // Only the first edge per pair is kept, so "depends on" wins over "links" and "uses".
        val links = names.flatMap { from ->
        val service = services.get(from)
        val dependsOn = service.get("depends_on")?.let { node ->
            // depends_on is either a list of service names or a map keyed by service name.
            if (node.isArray) node.mapElements { it.asString() } else node.propertyNames().toList()
        }.orEmpty()
        // A link is either a plain "name" or "name:alias".
        val linked = service.get("links")?.mapElements { it.asString().substringBefore(':') }.orEmpty()
        // An environment value that names another service, such as a database URL,
        // counts as a use even when nothing says depends_on.
        val environment = environment(service.get("environment"))
        val referenced = names.filter { other ->
            other != from && environment.any { value ->
                Regex("""(^|[/@:=\s])${Regex.escape(other)}([:/\s]|$)""").containsMatchIn(value)
            }
        }
        val edges = dependsOn.map { ServiceLink(from, it, "depends on", true) } +
            linked.map { ServiceLink(from, it, "links", true) } +
            referenced.map { ServiceLink(from, it, "uses", true) }
        // Targets not defined in this file are dropped.
        edges.filter { it.to in names }
        }.distinctBy { it.from to it.to }

        return ServiceGraph(path.substringAfterLast('/'), nodes, links, emptyList())
    }

    /** environment can be an array of KEY=VALUE or a map of KEY: VALUE. */
    private fun environment(env: JsonNode?): List<String> = when {
        env == null -> emptyList()
        // An entry without '=' yields an empty value.
        env.isArray -> env.mapElements { node -> node.asString().substringAfter('=', "") }
        env.isObject -> env.propertyNames().map { key -> env[key]?.asString().orEmpty() }
        else -> emptyList()
    }
}
