package com.altatix.scene.story

import com.altatix.scene.model.CalloutKind
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag

/**
 * Story — from diagram to walkthrough.
 *
 * [script] shows a diagram's components and links in reading order, as a
 * sequence of beats — each beat introducing something new, carrying its own
 * voiceover, and lighting up the parts it is talking about.
 *
 * The beats come from the [StoryGroup]s: one beat per group, in order.
 *
 * Pure Kotlin model transform: no Compose, no platform calls.
 */
object Story {

    /**
     * The sequence as a list of [ScriptStep]s: the beats, then a closing
     * "whole picture" step when there is more than one group or any link.
     *
     * [quiet] are link keys that are neither walked in a beat nor drawn in
     * the closing step.
     */
    fun script(
        blocks: List<ScriptBlock>,
        links: List<ScriptLink>,
        groups: List<StoryGroup>,
        whole: List<String>,
        warning: String?,
        quiet: Set<String> = emptySet(),
        // block id → tone name for the beat's tags; "muted" when absent
        tones: Map<String, String> = emptyMap(),
        // "floor" mode: the closing step adds nothing and instead lights
        // every block
        floor: Boolean = false,
    ): List<ScriptStep> {
        val told = tell(blocks, links, groups, quiet)
        val steps = told.beats.map { beat ->
            ScriptStep(
                title = beat.title,
                body = beat.body,
                add = beat.added,
                focus = beat.focus,
                flows = beat.moving.map { ScriptFlow(it.first, it.second) },
                tags = beat.ways.map { ScriptTag(it.first, it.second, tones[it.first] ?: "muted") },
            )
        }
        if (!told.whole) return steps
        val ids = blocks.map { it.id }
        return steps + ScriptStep(
            title = WHOLE,
            body = whole.ifEmpty { listOf(everything(blocks.size, links.size)) },
            add = if (floor) emptyList() else ids,
            focus = ids,
            flows = links.map { it.key() }
                .filterNot { it in quiet }
                .map { ScriptFlow(it, false, 1) },
            callout = warning?.takeIf { it.isNotBlank() }
                ?.let { ScriptCallout(CalloutKind.WARN.id, it) },
            stage = if (floor) ids else null,
        )
    }

    private fun everything(blocks: Int, links: Int) =
        "$blocks parts and $links links, all at once."

    // ── beats ──────────────────────────────────────────────────────────────

    private class Beat(
        val title: String,
        val body: List<String>,
        val added: List<String>,
        val focus: List<String>,
        /** (link key, reversed) */
        val moving: List<Pair<String, Boolean>>,
        /** (block id, small claim) — the block's outgoing link labels, when
         *  they tell its links apart */
        val ways: List<Pair<String, String>>,
    )

    private class Told(val beats: List<Beat>, val whole: Boolean)

    /**
     * The beat sequence itself: one beat per group, each with its title,
     * spoken body, newly added blocks, lit blocks, walked links and tags.
     */
    private fun tell(
        blocks: List<ScriptBlock>,
        paths: List<ScriptLink>,
        groups: List<StoryGroup>,
        quiet: Set<String>,
    ): Told {
        val byId = blocks.associateBy { it.id }
        val shown = mutableListOf<String>()
        /**
         * Order matters here: each beat snapshots `shown` into `before` and then adds its own
         * blocks, so a later beat only sees blocks from earlier beats.
         */
        val beats = groups.mapIndexed { i, group ->
            val before = shown.toSet()
            // blocks this beat brings in: those no earlier beat has shown
            val added = group.blocks.filterNot { it in before }.distinct()
            shown.addAll(added)
            val lit = group.blocks.toSet()
            // non-quiet links that end in this beat and start in it or earlier,
            // or start in this beat and end in an earlier one
            val moving = paths.filter { p ->
                p.key() !in quiet &&
                    ((lit.contains(p.to) && (before.contains(p.from) || lit.contains(p.from))) ||
                        (lit.contains(p.from) && before.contains(p.to)))
            }
            // getValue throws if a group names a block id missing from blocks.
            Beat(
                title = group.title ?: titleOf(i, groups.size, group.blocks.map { byId.getValue(it).label }),
                body = group.words +
                    added.map { sentence(byId.getValue(it)) } +
                    moving.map { p ->
                        "${byId.getValue(p.from).label} → ${byId.getValue(p.to).label}" +
                            (if (p.label.isBlank()) "" else ": ${p.label}")
                    },
                added = added,
                focus = group.blocks,
                moving = moving.map { it.key() to (before.contains(it.to) && lit.contains(it.from)) },
                ways = ways(group.blocks, paths),
            )
        }
        // a single group with no links needs no closing whole picture
        return Told(beats, groups.size >= 2 || paths.isNotEmpty())
    }

    private fun titleOf(i: Int, n: Int, labels: List<String>): String {
        // For example, five labels A–E give "A, B and 3 more". Up to three are listed in full.
        val names = if (labels.size <= 3) labels.joinToString(", ")
        else "${labels.take(2).joinToString(", ")} and ${labels.size - 2} more"
        // Index 0 is matched first, so a lone group gets "It starts at…" rather than "Finally…".
        return when (i) {
            0 -> "It starts at $names"
            n - 1 -> "Finally, $names"
            else -> "Then $names"
        }
    }

    /** A component introduces itself by what the diagram already says about it. */
    private fun sentence(b: ScriptBlock): String {
        // Picks the first non-empty trimmed detail line that does not just repeat the label. With
        // none, the sentence is only "Label (kind).".
        val sub = b.detail.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && it != b.label }
        // The kind is left out when it is blank or the same as the label.
        val kind = if (b.kind.isBlank() || b.kind == b.label) "" else " (${b.kind})"
        return if (sub == null) "${b.label}$kind." else "${b.label}$kind: $sub"
    }

    /**
     * Outgoing link labels of each focused block, joined into one small
     * claim — only when the block has at least two outgoing links whose
     * labels are all non-blank, at most [BADGE_WORD] characters, and distinct.
     */
    private fun ways(focus: List<String>, paths: List<ScriptLink>): List<Pair<String, String>> =
        focus.mapNotNull { id ->
            val out = paths.filter { it.from == id }
            val labels = out.map { it.label }
            // For example, two outgoing links labelled "read" and "write" give "read · write". A
            // third, blank label drops the badge.
            if (out.size < 2 ||
                labels.any { it.isBlank() || it.length > BADGE_WORD } ||
                labels.distinct().size != labels.size
            ) null else id to labels.joinToString(" · ")
        }

    private const val BADGE_WORD = 12
    private const val WHOLE = "The whole picture"
}
