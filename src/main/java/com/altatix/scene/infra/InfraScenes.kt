/*
 * Turns an infrastructure diagram into a compiled scene. scene drops minor nodes, keeps only edges
 * between the remaining nodes, and builds one script block per node with its source range.
 * chapterOf sorts each node into a story group, and also picks its look unless the node is a
 * module. Links labelled depends_on are drawn but left out of the story steps and leading edges.
 * via shortens multi-target link labels.
 */
package com.altatix.scene.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraNode
import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.layout.LeadingEdges
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup

/**
 * Turn a Terraform diagram into the scene the infra surface plays: a chapter
 * per service family, a step per connection, and the source lines of each
 * block alongside it.
 */
object InfraScenes {

  /** Service families, checked in order; the first one whose categories match wins. */
  val CHAPTERS: List<CloudChapter> = listOf(
    CloudChapter(setOf("edge", "network"), "The front door", BlockLook(BlockShape.BOX, "purple", "gateway", 2)),
    CloudChapter(setOf("compute", "container"), "What runs", BlockLook(BlockShape.BOX, "blue", "server", 3)),
    CloudChapter(setOf("integration"), "Messages between the parts", BlockLook(BlockShape.QUEUE, "orange", "queue", 1)),
    CloudChapter(setOf("database"), "Where the data lives", BlockLook(BlockShape.CYLINDER, "green", "database", 2)),
    CloudChapter(setOf("storage"), "Where the files live", BlockLook(BlockShape.CYLINDER, "yellow", "storage", 2)),
    CloudChapter(setOf("analytics"), "Where the data is studied", BlockLook(BlockShape.CYLINDER, "pink", "storage", 2)),
    CloudChapter(setOf("iot"), "The devices", BlockLook(BlockShape.BOX, "pink", "network", 2)),
    CloudChapter(setOf("monitoring"), "Keeping watch", BlockLook(BlockShape.SLAB, "muted", "wait", 1)),
    CloudChapter(setOf("security"), "Who may do what", BlockLook(BlockShape.SLAB, "red", "lock", 1)),
  )

  /**
   * Fallback for nodes whose category matches no chapter; it is also the look used for every
   * module.
   */
  private val OTHER = CloudChapter(emptySet(), "Everything else", BlockLook(BlockShape.BOX, "muted", "box", 2))

  /**
   * The architecture, never the enumeration: four attached exports is "via
   * aws_iam_role_policy.kms, .rds, .s3, .ssm", which is a list, not a shape.
   * Name the mechanisms and say how many, and keep the ones that stand alone.
   */
  internal fun via(label: String): String {
    // Each comma piece loses a leading "via", so "via a.x, a.y, b.z" gives a.x, a.y and b.z.
    val targets = label.split(",").map { it.trim().removePrefix("via").trim() }.filter { it.isNotEmpty() }
    // With zero or one target the label comes back unchanged, "via" prefix included.
    if (targets.size < 2) return label
    // The key is the text before the last dot, or the whole target if it has no dot; groups keep
    // first-seen order, so the example gives "via a ×2, b.z".
    val byType = targets.groupBy { it.substringBeforeLast('.') }
    val parts = byType.entries.map { (type, names) ->
      if (names.size == 1) names.single() else "$type \u00d7${names.size}"
    }
    return "via ${parts.joinToString(", ")}"
  }

  /**
   * First match wins, so the order of CHAPTERS decides ties.
   */
  fun chapterOf(node: InfraNode): CloudChapter =
    CHAPTERS.firstOrNull { node.category in it.categories } ?: OTHER

  fun scene(diagram: InfraDiagram): Scene {
    // For duplicate ids, the first node is kept.
    val visible = diagram.nodes.filter { !it.minor }.distinctBy { it.id }
    // Fails with 422 when there are no nodes, or when every node is minor.
    if (visible.isEmpty()) {
      throw SceneException(
        422,
        "${diagram.root.ifEmpty { "This folder" }} configures no services to play, only plumbing.",
      )
    }

    val ids = visible.map { it.id }.toSet()
    // An edge survives only if both ends are visible and it is not a self-loop; repeats of the
    // same from, to and kind collapse to the first one.
    val edges = diagram.edges
      .filter { it.from in ids && it.to in ids && it.from != it.to }
      .distinctBy { Triple(it.from, it.to, it.kind) }
    // Link ids l0, l1, … follow the filtered edge order.
    val links = edges.mapIndexed { i, e ->
      ScriptLink(e.from, e.to, label = when (e.kind) { "depends_on" -> "depends_on"; "via" -> via(e.label); else -> e.label }, id = "l$i")
    }

    // Modules take the neutral look regardless of their category.
    val looks = visible.associate { n ->
      n.id to (if (n.kind == "module") OTHER.look else chapterOf(n).look)
    }
    // detail lists the resource type, then one "name = value" line per detail, then a repeat line
    // when repeat is set.
    val blocks = visible.map { n ->
      ScriptBlock(
        id = n.id,
        label = "${n.service} ${n.name}",
        kind = n.service,
        detail = (listOf(n.type) + n.details.map { "${it.name} = ${it.value}" })
          .let { lines -> if (n.repeat != null) lines + "one block, many: ${n.repeat}" else lines }
          .joinToString("\n"),
        source = DiagramSource(file = n.file, startLine = n.line, endLine = n.endLine, symbolId = n.id),
        logo = n.icon,
      )
    }

    // OTHER comes last, and empty chapters produce no group; modules are grouped by their category
    // even though their look is neutral.
    val groups = (CHAPTERS + OTHER).mapNotNull { c ->
      val members = visible.filter { chapterOf(it) == c }.map { it.id }
      if (members.isEmpty()) null else StoryGroup(c.title, members)
    }
    // Counted over the unfiltered node list.
    val plumbing = diagram.nodes.count { it.minor }
    val visitable = links.filter { it.label != "depends_on" }
    val summary = listOf(
      "${blocks.size} services in ${diagram.root.ifEmpty { "the folder root" }}, " +
        "configured in Terraform: what is declared, not what is deployed.",
    )
    // With no plumbing, the first diagram note becomes the warning, or null if there are no notes.
    val plumbingNote = if (plumbing > 0) {
      "$plumbing pieces of plumbing (attachments, rules, policies) are left off stage. The diagram shows them under Plumbing."
    } else {
      diagram.notes.firstOrNull()
    }
    val script = SceneScript(
      title = diagram.root.ifEmpty { "Terraform" },
      summary = "How ${diagram.root.ifEmpty { "this configuration" }} fits together, " +
        "one part of the system at a time.",
      blocks = blocks,
      links = links,
      steps = Story.script(
        blocks,
        visitable,
        groups,
        whole = summary,
        warning = plumbingNote,
        tones = looks.mapValues { it.value.tone },
        floor = true,
      ),
      notes = diagram.notes,
    )
    // Looks are keyed by node id; leading edges use only the visitable links.
    return SceneCompiler(OwnLooks(looks), LeadingEdges(visitable.map { it.from to it.to })).scene(script)
  }
}
