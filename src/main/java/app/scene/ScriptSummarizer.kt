package app.scene

import com.altatix.scene.model.CalloutKind
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.story.StoryGroup

/**
 * Derives a narrative script from the blocks, links and story groups.
 *
 * Each story group becomes one step, in the groups' order, introducing only
 * the blocks that earlier groups did not show. When there are at least two
 * groups or any links, the script closes with a "The whole picture" step
 * that shows the entire diagram.
 */
object ScriptSummarizer {

    fun summarize(
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        groups: List<StoryGroup>,
        lines: List<String>,
        calloutText: String?,
        hiddenKeys: Set<String> = emptySet(),
        tagStyles: Map<String, String> = emptyMap(),
        hideBlocks: Boolean = false,
    ): List<ScriptStep> {
        val sections = buildSections(blocks, links, groups, hiddenKeys)

        // True when the closing whole-picture step is appended.
        val steps = sections.isWholePicture

        // Story-group sections lead; they are the script's shape.
        val sectionSteps = sections.sections.map { section ->
            ScriptStep(
                title = section.title,
                body = section.lines,
                add = section.blockIds,
                focus = section.blocks,
                flows = section.flows.map { (flow, isReverse) ->
                    ScriptFlow(flow, reverse = isReverse)
                },
                tags = section.branchLabels.map { (key, value) ->
                    ScriptTag(key, value, tagStyles[key] ?: "muted")
                },
            )
        }
        if (!steps) return sectionSteps

        // Whole picture: one closing step with the entire diagram.
        val allIds = blocks.map { it.id }
        val linkKeys = links.map { it.key() }
        // A blank or null callout text gives no callout.
        val warnCallout = calloutText?.takeIf { it.isNotBlank() }?.let {
            ScriptCallout(kind = CalloutKind.WARN.id, text = it)
        }
        val whole = ScriptStep(
            title = "The whole picture",
            body = lines.ifEmpty {
                // With 5 blocks and 4 links this gives "5 parts and 4 links, all at once."
                listOf(describeCounts(blocks.size, links.size))
            },
            add = if (hideBlocks) emptyList() else allIds,
            focus = allIds,
            flows = linkKeys.filterNot { it in hiddenKeys }
                .map { ScriptFlow(link = it, dots = 1) },
            callout = warnCallout,
            stage = if (hideBlocks) allIds else null,
        )
        return sectionSteps + whole
    }

    /**
     * One section per story group: its title, the lines describing the
     * blocks it introduces and the visible links touching it, and the
     * branch notes of its blocks.
     */
    private fun buildSections(
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        groups: List<StoryGroup>,
        hiddenKeys: Set<String>,
    ): SectionPlan {
        val byId = blocks.associateBy { it.id }

        val seen = mutableListOf<String>()
        val sections = groups.mapIndexed { index, group ->
            val seenSoFar = seen.toSet()
            // A block already described by an earlier group is not described again, and a block
            // repeated within the group is described once.
            val newBlocks = group.blocks.filterNot { it in seenSoFar }.distinct()
            seen += newBlocks
            val inGroup = group.blocks.toSet()
            // A link shows in this group only once both ends are on screen. Its target must be in
            // the group and its source earlier or here, or its source here and its target earlier.
            // A link whose other end belongs to a later group waits for that group.
            val groupLinks = links.filter { link ->
                link.key() !in hiddenKeys &&
                    ((link.to in inGroup && (link.from in seenSoFar || link.from in inGroup)) ||
                        (link.from in inGroup && link.to in seenSoFar))
            }
            val title = group.title
                ?: describePosition(index, groups.size, group.blocks.map { byId.getValue(it).label })
            Section(
                title = title,
                lines = group.words +
                    newBlocks.map { describeBlock(byId.getValue(it)) } +
                    groupLinks.map { link ->
                        "${byId.getValue(link.from).label} → ${byId.getValue(link.to).label}" +
                            if (link.label.isBlank()) "" else ": ${link.label}"
                    },
                blockIds = newBlocks,
                blocks = group.blocks,
                flows = groupLinks.map { link ->
                    link.key() to
                        (link.to in seenSoFar && link.from in inGroup)
                },
                branchLabels = collectBranchLabels(group.blocks, links),
            )
        }
        return SectionPlan(sections, isWholePicture = groups.size >= 2 || links.isNotEmpty())
    }

    private class SectionPlan(
        val sections: List<Section>,
        val isWholePicture: Boolean,
    )

    private class Section(
        val title: String,
        val lines: List<String>,
        val blockIds: List<String>,
        val blocks: List<String>,
        val flows: List<Pair<String, Boolean>>,
        val branchLabels: List<Pair<String, String>>,
    )

    /**
     * The block's label, its kind if that differs from the label, and the
     * first non-empty detail line that is not just the label, if there is one.
     */
    private fun describeBlock(block: ScriptBlock): String {
        val detail = block.detail.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && it != block.label }
        val kind = if (block.kind.isBlank() || block.kind == block.label) {
            ""
        } else {
            " (${block.kind})"
        }
        /**
         * Without a detail the line ends with a period; with one, a colon joins them.
         */
        return if (detail == null) "${block.label}$kind." else "${block.label}$kind: $detail"
    }

    private fun describePosition(index: Int, total: Int, names: List<String>): String {
        val shown = if (names.size <= 3) {
            names.joinToString(", ")
        } else {
            // Five names give "A, B and 3 more".
            names.take(2).joinToString(", ") + " and ${names.size - 2} more"
        }
        // Index 0 is checked first, so a single group reads "It starts at …" rather than "Finally,
        // …".
        return when (index) {
            0 -> "It starts at $shown"
            total - 1 -> "Finally, $shown"
            else -> "Then $shown"
        }
    }

    private fun describeCounts(parts: Int, linkCount: Int): String =
        "$parts parts and $linkCount links, all at once."

    /**
     * A node's outgoing links get a branch note when there are ≥ 2 of them,
     * all with non-blank labels of at most 12 characters that are distinct.
     */
    private fun collectBranchLabels(
        nodeIds: List<String>,
        links: List<ScriptLink>,
    ): List<Pair<String, String>> = nodeIds.mapNotNull { id ->
        val outgoing = links.filter { it.from == id }
        val labels = outgoing.map { it.label }
        if (outgoing.size >= 2 &&
            labels.none { it.isBlank() || it.length > 12 } &&
            labels.distinct().size == labels.size
        ) {
            // Labels "yes" and "no" give "yes · no".
            id to labels.joinToString(" · ")
        } else {
            null
        }
    }
}
