package app.scene

import com.altatix.scene.services.ServiceGraph
import com.altatix.scene.services.ServiceLink
import com.altatix.scene.services.ServiceNode
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Turns a Docker Compose YAML file into a scene's [ServiceGraph].
 *
 * Every entry of the top-level `services` map becomes a [ServiceNode]. A service's `depends_on`,
 * `links` and environment references to other services become the [ServiceLink]s drawn between
 * its services on the canvas. A file that can't be read, or that has no `services` map, gives an
 * empty graph with a message instead.
 */
object ComposeYamlParser {
    private val mapper: YAMLMapper = YAMLMapper.builder().build()

    fun parse(path: String, text: String): ServiceGraph {
        val root = try {
            mapper.readTree(text)
        } catch (e: Exception) {
            return ServiceGraph(
                path,
                emptyList(),
                emptyList(),
                listOf("$path could not be read as YAML: ${e.message?.lineSequence()?.firstOrNull()}"),
            )
        }
        val services = root?.get("services")?.takeIf { it.isObject }
            ?: return ServiceGraph(path, emptyList(), emptyList(), listOf("$path has no services."))

        val lines = text.lines()
        // When no bare "services:" line exists, -1 becomes 0 and the key search starts at the top.
        val servicesAt = lines.indexOfFirst { it.trimEnd() == "services:" }.coerceAtLeast(0)
        // Service keys stand at the indent of the first line under services:, so a key of the same
        // name nested deeper, such as under another service's depends_on, is not taken.
        val keyIndent = lines.drop(servicesAt + 1).firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("#") }
            ?.takeWhile { it.isWhitespace() }.orEmpty()
        val names = services.propertyNames().toList()

        // Describe each service, marking the line it starts on so ⌘-click can jump the editor there.
        val nodes = names.map { name ->
            val service = services.get(name)
            val image = service.get("image")?.asString()
            val built = service.has("build")
            val ports = service.get("ports")?.let { JsonNodes.mapElements(it) { port -> port.asString() } } ?: emptyList()
            val keyLine = (servicesAt until lines.size).firstOrNull {
                keyIndent.isNotEmpty() && Regex("^" + Regex.escape(keyIndent) + Regex.escape(name) + ":\\s*$").matches(lines[it])
            }
            ServiceNode(
                id = name,
                name = name,
                kind = image ?: if (built) "built here" else "service",
                detail = listOfNotNull(
                    image?.let { "image $it" },
                    if (built) "built from this folder" else null,
                    if (ports.isNotEmpty()) "ports " + ports.joinToString(", ") else null,
                ).joinToString("\n"),
                role = image?.let(ImageCatalog::categoryOf) ?: "run",
                file = path,
                // 1-based line of the service's key; the first line when it isn't found.
                line = if (keyLine != null) keyLine + 1 else 1,
                logo = image?.let(ImageCatalog::vendorFor),
            )
        }

        // Build the dependency links: depends_on, links, and references to other services in env.
        val links = names.flatMap { from ->
            val service = services.get(from)
            val dependsOn = service.get("depends_on")?.let { node ->
                if (node.isArray) JsonNodes.mapElements(node) { it.asString() } else node.propertyNames().toList()
            } ?: emptyList()
            val linked = service.get("links")?.let { node ->
                JsonNodes.mapElements(node) { it.asString().substringBefore(':') }
            } ?: emptyList()
            val environment = environmentValues(service.get("environment"))
            val used = names.filter { other ->
                other != from && environment.any { entry ->
                    Regex("(^|[/@:=\\s])" + Regex.escape(other) + "([:/\\s]|$)").containsMatchIn(entry)
                }
            }
            (dependsOn.map { ServiceLink(from, it, "depends on", true) } +
                linked.map { ServiceLink(from, it, "links", true) } +
                used.map { ServiceLink(from, it, "uses", true) })
                .filter { link -> names.contains(link.to) }
        }.distinctBy { it.from to it.to }
        // A parsed graph is named by its file name alone; the error graphs above use the full
        // path.
        return ServiceGraph(path.substringAfterLast('/'), nodes, links, emptyList())
    }

    // Values of a service's `environment`, given either as a list of KEY=value entries or as a map.
    private fun environmentValues(environment: JsonNode?): List<String> = when {
        environment == null -> emptyList()
        // "URL=db:5432" gives "db:5432"; an entry without '=' gives "".
        environment.isArray -> JsonNodes.mapElements(environment) { it.asString().substringAfter('=', "") }
        environment.isObject -> environment.propertyNames().map { environment.get(it)?.asString() ?: "" }
        else -> emptyList()
    }
}
