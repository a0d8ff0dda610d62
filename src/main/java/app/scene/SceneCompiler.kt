/*
 * Turns a SceneScript into a Scene in two passes. compile first checks every part of the script:
 * blocks, links, the optional view, steps, pins, zones, phases and pages. Each mistake goes into
 * one shared ProblemLog with a ScriptPath, and any recorded problem refuses the whole script. Only
 * a script with no problems reaches the second pass, where the grid placer positions the blocks
 * from the link graph and each block takes its look. Steps are built in order against a running
 * stage set, so each step's focus, flows, tags, gates and plays are checked against the stage the
 * earlier steps left. Plays may open detours and knob values, which are built as steps on a copy
 * of the stage, and compileScene turns a refusal into a 422 StatusException.
 */
package app.scene

import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.FlowKind
import com.altatix.scene.model.PanelRow
import com.altatix.scene.model.PlayKind
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.SceneCallout
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.SceneGate
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.SceneLog
import com.altatix.scene.model.ScenePage
import com.altatix.scene.model.ScenePanel
import com.altatix.scene.model.ScenePeek
import com.altatix.scene.model.ScenePhase
import com.altatix.scene.model.ScenePin
import com.altatix.scene.model.ScenePlay
import com.altatix.scene.model.SceneStep
import com.altatix.scene.model.SceneVariant
import com.altatix.scene.model.SceneView
import com.altatix.scene.model.SceneWay
import com.altatix.scene.model.SceneZone
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptCallout
import com.altatix.scene.script.ScriptCounter
import com.altatix.scene.script.ScriptFlow
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptLog
import com.altatix.scene.script.ScriptPage
import com.altatix.scene.script.ScriptPanel
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptPeek
import com.altatix.scene.script.ScriptPhase
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptPlay
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.script.ScriptVariant
import com.altatix.scene.script.ScriptZone
import kotlin.math.max

/** Compiles scene scripts into scenes; every mistake becomes a problem
 *  naming where it was found */
class SceneCompiler(
    private val looks: LookProvider,
    private val layout: GridPlacer = TopologicalPlacement,
    /** The limits the script is checked against */
    private val limits: ScriptLimits = ScriptLimits(),
) {
    /**
     * Every check runs before the one early return, so a single call reports all problems
     * together, not just the first. The block ids from checkBlocks and the link map from
     * checkLinks feed the step, pin and zone builders, which is why those two checks come first.
     */
    fun compile(script: SceneScript): ScriptResult {
        // The single log every helper below writes into; whether it is empty alone decides between
        // Refused and Compiled.
        val problems = ProblemLog()

        // A blank title is recorded, but the checks that follow still run.
        if (script.title.isBlank()) problems.add(ScriptPath.SCRIPT, "title is missing")

        // checkBlocks returns the distinct non-blank ids even when some blocks had problems, so
        // later checks still resolve names against them.
        val blockIds = script.blocks.checkBlocks(problems)
        // The map is keyed by each link's key(). A repeated key is reported, and the later link
        // replaces the earlier one in the map.
        val linkIds = script.links.checkLinks(blockIds, problems)

        // A missing or blank view leaves view null with no problem. A non-empty word that matches
        // no SceneView id is reported and also yields null.
        val view = script.view?.trim()?.takeIf { it.isNotEmpty() }?.let { word ->
            SceneView.findById(word) ?: run {
                problems.add(
                    ScriptPath.SCRIPT,
                    "view \"$word\" is not one of ${SceneView.entries.joinToString { it.id }}",
                )
                null
            }
        }

        /** A relay may run to the larger of the step and beat limits */
        val stepLimit = if (view == SceneView.RELAY)
            // For example, with a step limit of 20 and a beat limit of 30, a relay may have 30
            // steps and any other view 20.
            max(limits.steps, limits.beats) else limits.steps

        // Blocks with blank ids are dropped here, and associateBy keeps the last block for a
        // repeated id. These are the blocks steps may name, and the ones the never-on-stage check
        // walks.
        val blockScripts = script.blocks
            .filter { it.id.isNotBlank() }.associateBy { it.id }
        // Steps are built even when earlier checks failed, so their problems are reported in the
        // same result.
        val steps = script.steps.buildSteps(blockScripts, linkIds, stepLimit, problems)
        val pins = script.pins.buildPins(blockIds, problems)
        val zones = script.zones.buildZones(blockIds, problems)
        // Phases and pages read the raw script steps, not the built ones, and find each step's
        // phase or page name by its position.
        val phases = script.phases.buildPhases(script.steps, problems)
        val pages = script.pages.buildPages(script.steps, problems)

        // Refused carries every problem found. No placement or block building happens for a script
        // with problems, which is what lets the lookups below assume that ids and looks are valid.
        if (problems.any) return ScriptResult.Refused(problems.all)

        // The placer gets every block id in script order and every link as a from-to pair. Its
        // cells must hold each id, because getValue below throws for a missing key.
        val placement = layout.place(
            script.blocks.map { it.id },
            script.links.map { it.from to it.to },
        )
        // Built only after the refusal check, so each block here has a non-blank, unique id and a
        // look for its kind.
        val blocks = script.blocks.map { block ->
            val look = looks.lookFor(block.id, block.kind)!! // checked above
            // Grid coordinates come from the placement, not from the script.
            val cell = placement.cells.getValue(block.id)
            SceneBlock(
                block.id,
                block.label.trim(),
                block.kind,
                block.detail.trim(),
                look.shape,
                /** A block's own tone wins; otherwise its kind's tone */
                block.tone?.takeIf { it.isNotBlank() } ?: look.tone,
                look.glyph,
                cell.x,
                cell.y,
                look.height,
                block.source,
                block.path?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() },
                /** The mark's name, lowercased */
                block.logo?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
                block.image?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        // Each link's key() becomes its id in the scene, the same key that flows name. Tone and
        // claim become null when blank.
        val links = script.links.map { link ->
            SceneLink(
                link.key(),
                link.from,
                link.to,
                link.label.trim(),
                link.expected,
                link.tone?.trim()?.takeIf { it.isNotEmpty() },
                link.claim?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        // The Compiled result keeps the original script next to the scene.
        return ScriptResult.Compiled(
            script,
            Scene(
                title = script.title.trim(),
                summary = script.summary.trim(),
                blocks = blocks,
                links = links,
                steps = steps,
                notes = script.notes,
                pins = pins,
                zones = zones,
                phases = phases,
                view = view,
                pages = pages,
            ),
        )
    }

    /** Written pages: every page carries its own text and the steps' page
     *  names resolve */
    private fun List<ScriptPage>.buildPages(
        steps: List<ScriptStep>,
        problems: ProblemLog,
    ): List<ScenePage> {
        // Holds every accepted id, including those of pages later rejected for having no text. A
        // step that names an unwritten page therefore gets no second problem on top of the page's
        // own.
        val seen = mutableSetOf<String>()
        // A rejected page is left out of the list, but its problem stays in the log.
        val pages = mapNotNull { page ->
            val id = page.id.trim()
            when {
                id.isEmpty() -> {
                    problems.add(ScriptPath.SCRIPT, "a page has no id")
                    null
                }
                // The first page with an id wins; each later one with the same id is reported and
                // dropped.
                !seen.add(id) -> {
                    problems.add(ScriptPath.SCRIPT, "two pages are called $id")
                    null
                }
                page.html.isNullOrBlank() -> {
                    problems.add(ScriptPath.SCRIPT, "page $id is not written yet: write it with explain_page")
                    null
                }
                else -> ScenePage(id, page.title.trim().ifEmpty { id }, page.html)
            }
        }
        // ScriptPath.forStep receives index + 1, so the first step is numbered 1.
        steps.forEachIndexed { index, step ->
            val wanted = step.page?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
            if (wanted !in seen)
                problems.add(
                    ScriptPath.forStep(index + 1),
                    "it shows page $wanted, which is not one of the script's pages",
                )
        }
        return pages
    }

    /** The phases: named chapters the steps may sit in */
    private fun List<ScriptPhase>.buildPhases(
        steps: List<ScriptStep>,
        problems: ProblemLog,
    ): List<ScenePhase> {
        /** No phases: nothing to check or build */
        if (isEmpty()) return emptyList()
        // Too many phases is reported, but the phases are still checked and built.
        if (size > limits.phases)
            problems.add(
                ScriptPath.SCRIPT,
                "it has $size phases; merge neighbours, at most ${limits.phases}",
            )
        // Insertion-ordered, so the list of valid names in messages and the empty-phase checks
        // follow the script's order.
        val names = linkedSetOf<String>()
        forEach { phase ->
            val name = phase.name.trim()
            when {
                // A blank name is reported and never added, so no step can name it.
                name.isEmpty() -> problems.add(ScriptPath.SCRIPT, "a phase has no name")
                !names.add(name) -> problems.add(ScriptPath.SCRIPT, "phase $name is there twice")
            }
        }
        // Phases that at least one step names; any phase missing from this set is reported as
        // empty.
        val occupied = mutableSetOf<String>()
        steps.forEachIndexed { index, step ->
            val name = step.phase?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
            if (name in names)
                occupied.add(name)
            else
                problems.add(
                    ScriptPath.forStep(index + 1),
                    "phase \"$name\" is not one of ${names.joinToString()}",
                )
        }
        // Reported at the phase's own path, not at a step.
        names.forEach { name ->
            if (name !in occupied)
                problems.add(
                    ScriptPath.forPhase(name),
                    "no step is in it; name it in a step's phase or leave it out",
                )
        }
        // Maps every script phase, blank and repeated names included; those already put a problem
        // in the log, so compile refuses before this list is used. Example with six tones: the
        // seventh phase (index 6) takes blue again, since 6 % 6 is 0. A painted phase still uses
        // up its index.
        return mapIndexed { index, phase ->
            ScenePhase(
                phase.name.trim(),
                phase.verb.trim(),
                phase.does.trim(),
                /** Unpainted phases take the tones in turn */
                phase.tone?.trim()?.takeIf { it.isNotEmpty() }
                    ?: TONES[index % TONES.size],
                phase.source,
            )
        }
    }

    /** Compiles the script, or throws a 422 listing its problems */
    fun compileScene(script: SceneScript): Scene = when (val result = compile(script)) {
        is ScriptResult.Compiled -> result.scene
        is ScriptResult.Refused -> throw StatusException(
            422,
            "This scene could not be played: " +
                result.problems.joinToString("; ") + ".",
        )
    }

    /**
     * Returns the distinct non-blank ids. A block with a blank id is reported once and skips every
     * other check.
     */
    private fun List<ScriptBlock>.checkBlocks(problems: ProblemLog): Set<String> {
        val seen = mutableSetOf<String>()
        forEach { block ->
            if (block.id.isBlank()) {
                problems.add(ScriptPath.SCRIPT, "a block has no id")
                return@forEach
            }
            val where = ScriptPath.forBlock(block.id)
            // A repeated id is reported at the script level, yet its label, kind, picture and logo
            // are still checked.
            if (!seen.add(block.id))
                problems.add(ScriptPath.SCRIPT, "block ${block.id} is there twice")
            if (block.label.isBlank()) problems.add(where, "label is missing")
            // The provider is asked with both id and kind. A null look is what marks the kind as
            // unknown, and the message lists looks.keys().
            if (looks.lookFor(block.id, block.kind) == null)
                problems.add(
                    where,
                    "kind \"${block.kind}\" is not one of ${looks.keys().joinToString()}",
                )
            /** A picture must be one of the app's own /api/ addresses */
            block.image?.let { picture ->
                pictureProblem(picture)?.let { problems.add(where, it) }
            }
            /** A logo names a mark: lowercase letters and digits only */
            val logo = block.logo?.trim()
            // Lowercased before matching, so capitals pass here, and the block builder lowercases
            // the stored name too. Example: "Redis" passes, while "apache-kafka" fails on its
            // hyphen.
            if (!logo.isNullOrEmpty() && !logo.lowercase().matches(Regex("[a-z0-9]+")))
                problems.add(
                    where,
                    "logo \"$logo\" is not a mark's name (simple-icons slugs are letters and digits: postgresql, redis, apachekafka)",
                )
        }
        return seen
    }

    /**
     * Reports links whose ends are not block ids, claims outside CALL_CLAIMS, and repeated keys.
     * It returns every link keyed by key() for flows to look up.
     */
    private fun List<ScriptLink>.checkLinks(
        blocks: Set<String>,
        problems: ProblemLog,
    ): Map<String, ScriptLink> {
        val seen = mutableMapOf<String, ScriptLink>()
        forEach { link ->
            val key = link.key()
            // Each end is checked on its own, so a link with two unknown ends gets two problems.
            listOf(link.from, link.to).forEach { end ->
                if (end !in blocks)
                    problems.add(ScriptPath.forLink(key), "it names $end, which is not a block")
            }
            // A blank claim counts as no claim.
            link.claim?.trim()?.takeIf { it.isNotEmpty() }?.let { claim ->
                if (claim !in CALL_CLAIMS)
                    problems.add(
                        ScriptPath.forLink(key),
                        "claim \"$claim\" is not one of ${CALL_CLAIMS.joinToString()}; leave it out for an arrow that is not a call",
                    )
            }
            // put returns the link that was already under the key, so a non-null result means the
            // key repeated; the later link stays in the map.
            if (seen.put(key, link) != null)
                problems.add(ScriptPath.SCRIPT, "link $key is there twice; give one an id")
        }
        return seen
    }

    /**
     * Each pin is checked in full and then kept or dropped. A pin is kept only if it sits on a
     * known block, says something, has an acceptable picture and has an unused id.
     */
    private fun List<ScriptPin>.buildPins(
        blocks: Set<String>,
        problems: ProblemLog,
    ): List<ScenePin> {
        val seen = mutableSetOf<String>()
        return mapIndexedNotNull { index, pin ->
            val where = ScriptPath.forPin(index + 1)
            // A pin without an id is named by its one-based position, so the third such pin
            // becomes pin3. Another pin given the explicit id "pin3" would then collide and be
            // reported as twice.
            val id = pin.id?.trim()?.takeIf { it.isNotEmpty() } ?: "pin${index + 1}"
            // fits gathers every failure, so all of a pin's problems are reported before it is
            // dropped.
            var fits = true
            if (pin.block !in blocks) {
                problems.add(where, "it is on ${pin.block}, which is not a block")
                fits = false
            }
            // A pin needs text or a picture; either one alone is enough.
            if (pin.text.isBlank() && pin.image.isNullOrBlank()) {
                problems.add(where, "it says nothing")
                fits = false
            }
            pin.image?.let { picture ->
                pictureProblem(picture)?.let { problem ->
                    problems.add(where, problem)
                    fits = false
                }
            }
            // The id is claimed even when the pin failed other checks, so a later pin with the
            // same id is still reported.
            if (!seen.add(id)) {
                problems.add(ScriptPath.SCRIPT, "pin $id is there twice")
                fits = false
            }
            if (fits)
                ScenePin(
                    id = id,
                    block = pin.block,
                    text = pin.text.trim(),
                    title = pin.title?.trim()?.takeIf { it.isNotEmpty() },
                    image = pin.image?.trim()?.takeIf { it.isNotEmpty() },
                )
            else null
        }
    }

    /** Null when the picture is blank or an /api/ address; the problem
     *  otherwise. */
    private fun pictureProblem(picture: String): String? =
        if (picture.isBlank() || picture.trim().startsWith("/api/")) null
        else "the picture $picture is not one the app keeps (an /api/ address)"

    /**
     * Each zone is checked in full and kept only when every check passed. A block may belong to at
     * most one zone.
     */
    private fun List<ScriptZone>.buildZones(
        blocks: Set<String>,
        problems: ProblemLog,
    ): List<SceneZone> {
        val ids = mutableSetOf<String>()
        // Maps each block to the first zone that claimed it, even if that zone was later dropped;
        // the message names that first zone.
        val inAZone = mutableMapOf<String, String>()
        return mapNotNull { zone ->
            val where = ScriptPath.forZone(zone.id)
            var fits = true
            // Only non-blank ids are entered in ids, so blank-id zones never collide with each
            // other.
            if (zone.id.isBlank())
                problems.add(ScriptPath.SCRIPT, "a zone has no id").also { fits = false }
            else if (!ids.add(zone.id))
                problems.add(ScriptPath.SCRIPT, "zone ${zone.id} is there twice").also { fits = false }
            if (zone.label.isBlank())
                problems.add(where, "it has no name").also { fits = false }
            if (zone.blocks.isEmpty())
                problems.add(where, "it holds no blocks").also { fits = false }
            // Repeats within one zone's list are collapsed first, so listing a block twice in the
            // same zone is not an error; only a second zone claiming it is.
            zone.blocks.distinct().forEach { id ->
                when {
                    id !in blocks ->
                        problems.add(where, "it holds $id, which is not a block").also { fits = false }
                    id in inAZone ->
                        problems.add(where, "$id is already in zone ${inAZone.getValue(id)}").also { fits = false }
                    else -> inAZone[id] = zone.id
                }
            }
            // An unpainted zone takes the muted tone, and its stored block list is de-duplicated
            // in first-seen order.
            if (fits) SceneZone(zone.id, zone.label.trim(), zone.blocks.distinct(),
                zone.tone?.trim()?.takeIf { it.isNotEmpty() } ?: "muted")
            else null
        }
    }

    private fun List<ScriptStep>.buildSteps(
        blocks: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        stepLimit: Int,
        problems: ProblemLog,
    ): List<SceneStep> {
        // An empty list and one over the limit are both reported, and the steps that exist are
        // still built.
        if (isEmpty()) problems.add(ScriptPath.SCRIPT, "it has no steps")
        if (size > stepLimit)
            problems.add(
                ScriptPath.SCRIPT,
                "it has $size steps; split it, at most $stepLimit",
            )

        /** The blocks on stage, in the order they came on */
        val onStage = linkedSetOf<String>()
        /** Every block that has come on stage in some step */
        val everOnStage = mutableSetOf<String>()

        // Steps must be built strictly in order, because each buildStep changes onStage and
        // everOnStage in place. Reordering them would check a step against the wrong stage.
        val built = mapIndexed { index, step ->
            val where = ScriptPath.forStep(index + 1)
            buildStep(step, where, blocks, links, onStage, everOnStage, problems)
        }

        /** Unless outlines are allowed, every block must come on stage in
         *  some step */
        if (!limits.outlines)
            // blocks here holds only non-blank ids. Detour steps and knob values also feed
            // everOnStage, so a block that appears only in a detour counts as having come on
            // stage.
            blocks.keys.forEach { id ->
                if (id !in everOnStage)
                    problems.add(
                        ScriptPath.SCRIPT,
                        "block $id never comes on stage; add it in a step or leave it out",
                    )
            }
        return built
    }

    /**
     * Checks a step's play against the stage as this step left it and returns the built play.
     * Detours and knob values are built from the same stage.
     */
    private fun buildPlay(
        spec: ScriptPlay,
        where: ScriptPath,
        built: SceneStep,
        blocks: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        onStage: Set<String>,
        everOnStage: MutableSet<String>,
        problems: ProblemLog,
    ): ScenePlay? {
        // The kind must match an id exactly. An unknown kind is reported and the play is dropped
        // with no further checks.
        val kind = PlayKind.entries.firstOrNull { it.id == spec.kind }
        if (kind == null) {
            problems.add(
                where,
                "play kind ${spec.kind} is not one of ${PlayKind.entries.joinToString { it.id }}",
            )
            return null
        }
        if (spec.prompt.isBlank()) problems.add(where, "the play asks nothing: give it a prompt")
        // Hints are trimmed and blank ones removed before counting, so blank hints neither count
        // toward the limit nor reach the scene.
        val hints = spec.hints.map { it.trim() }.filter { it.isNotEmpty() }
        if (hints.size > limits.hints)
            problems.add(where, "the play has ${hints.size} hints; at most ${limits.hints}")
        val because = spec.why?.trim()?.takeIf { it.isNotEmpty() }
        /** Only a guess has an answer, only a choice or a break has ways,
         *  only a knob has a label and variants */
        if (kind != PlayKind.PREDICT && spec.answer != null)
            problems.add(where, "a ${kind.id} has no answer: only a guess (predict) has one")
        // Stray fields are only reported: the constructor calls below pass just the fields that
        // fit the kind, so a stray answer, way or label is ignored.
        if (kind != PlayKind.PICK && kind != PlayKind.BREAK && spec.ways.isNotEmpty())
            problems.add(where, "a ${kind.id} has no ways; a choice (pick) or a break does")
        if (kind != PlayKind.KNOB && (spec.variants.isNotEmpty() || spec.label != null))
            problems.add(where, "a ${kind.id} has no label or variants; a knob does")

        val prompt = spec.prompt.trim()
        // Each branch reports its own problems and still returns a play; only an unknown kind
        // returns null.
        return when (kind) {
            PlayKind.PREDICT -> {
                // The answer is tested in order: present, a known block, then on stage after this
                // step's changes. Only the first failing test is reported.
                val answer = spec.answer?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    answer == null ->
                        problems.add(where, "a guess needs an answer: the block it goes to")
                    answer !in blocks ->
                        problems.add(where, "the answer $answer is not a block")
                    answer !in onStage ->
                        problems.add(where, "the answer $answer is not on stage: the reader could not click it")
                }
                if (because == null)
                    problems.add(where, "a guess needs a why: it is what a wrong guess learns from")
                // The answer is passed through even when it failed a test, since the log alone
                // decides refusal.
                ScenePlay(kind, prompt, answer, because, hints)
            }
            PlayKind.PICK -> {
                // limits.ways is an inclusive range. A count outside it is reported, and the ways
                // are still built.
                if (spec.ways.size !in limits.ways)
                    problems.add(
                        where,
                        "a choice has ${spec.ways.size} ways; ${limits.ways.first} to ${limits.ways.last}",
                    )
                val labels = mutableSetOf<String>()
                val ways = spec.ways.mapIndexed { index, way ->
                    val waypoint = ScriptPath("$where, way ${index + 1}")
                    if (way.label.isBlank())
                        problems.add(waypoint, "it has no label")
                    else if (!labels.add(way.label.trim()))
                        problems.add(where, "two ways are called ${way.label.trim()}")
                    if (way.block != null)
                        problems.add(
                            waypoint,
                            "a choice's way takes nothing down; a break's does (kind: break)",
                        )
                    /** The detour runs from the stage as it is at this step */
                    SceneWay(
                        label = way.label.trim(),
                        steps = buildDetour(way.steps, waypoint, blocks, links, onStage, everOnStage, problems),
                    )
                }
                ScenePlay(kind, prompt, why = because, hints = hints, ways = ways)
            }
            PlayKind.BREAK -> {
                // A break's ways are counted against limits.breaks, since each way takes one block
                // down.
                if (spec.ways.size !in limits.breaks)
                    problems.add(
                        where,
                        "a break has ${spec.ways.size} blocks to take down; ${limits.breaks.first} to ${limits.breaks.last}",
                    )
                // Blocks already taken down. The when reaches this test only after the block
                // proved to be known and on stage.
                val downs = mutableSetOf<String>()
                val ways = spec.ways.mapIndexed { index, way ->
                    val down = way.block?.trim()?.takeIf { it.isNotEmpty() }
                    // The path names a way by its block when one is given, otherwise by its
                    // one-based position.
                    val waypoint = ScriptPath("$where, break ${down ?: index + 1}")
                    when {
                        down == null ->
                            problems.add(waypoint, "it takes nothing down: name the block the reader breaks")
                        down !in blocks ->
                            problems.add(waypoint, "$down is not a block")
                        down !in onStage ->
                            problems.add(waypoint, "$down is not on stage: the reader could not click it")
                        !downs.add(down) ->
                            problems.add(where, "$down is taken down twice; give it one detour")
                    }
                    /** An unlabelled break is named after the block it takes down */
                    val wayLabel = way.label.trim().ifEmpty {
                        // Falls back to the block's trimmed label. If the name is not a block, it
                        // uses the raw name, and if nothing is taken down, an empty string.
                        // Example: an unlabelled way that takes down cache, whose label is "Redis
                        // cache", is labelled "Redis cache".
                        down?.let { blocks[it]?.label?.trim() } ?: down ?: ""
                    }
                    SceneWay(
                        label = wayLabel,
                        steps = buildDetour(way.steps, waypoint, blocks, links, onStage, everOnStage, problems),
                        block = down,
                    )
                }
                ScenePlay(kind, prompt, why = because, hints = hints, ways = ways)
            }
            PlayKind.KNOB -> {
                // A blank label counts as missing and is stored as null.
                val label = spec.label?.trim()?.takeIf { it.isNotEmpty() }
                if (label == null)
                    problems.add(where, "a knob needs a label: what it turns (Users, Cache hit rate)")
                if (spec.variants.size !in limits.knob)
                    problems.add(
                        where,
                        "a knob has ${spec.variants.size} values; ${limits.knob.first} to ${limits.knob.last}",
                    )
                // Value names already used by this knob. The set is shared across its variants, so
                // a repeat is caught.
                val values = mutableSetOf<String>()
                // Each variant is merged onto built: the step as it stands before the play is
                // attached.
                val variants = spec.variants.mapIndexed { index, variant ->
                    buildVariant(variant, index, where, built, values, blocks, links,
                        onStage, everOnStage, problems)
                }
                ScenePlay(kind, prompt, why = because, hints = hints,
                    label = label, variants = variants)
            }
        }
    }

    /** One knob value: the base step merged with the value's own frame,
     *  which is checked like a detour step */
    private fun buildVariant(
        variant: ScriptVariant,
        index: Int,
        where: ScriptPath,
        base: SceneStep,
        values: MutableSet<String>,
        blocks: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        onStage: Set<String>,
        everOnStage: MutableSet<String>,
        problems: ProblemLog,
    ): SceneVariant {
        // The trimmed value. When it is empty, the path names the variant by its one-based
        // position instead, so the second variant's path ends "value 2".
        val value = variant.value.trim()
        val label = value.ifEmpty { "${index + 1}" }
        val waypoint = ScriptPath("$where, value $label")
        when {
            value.isEmpty() ->
                problems.add(waypoint, "it has no value: what the knob reads there (1k, 90%)")
            !values.add(value) ->
                problems.add(where, "two values are called $value")
        }
        // Measured on the trimmed value.
        if (value.length > limits.carry)
            problems.add(
                waypoint,
                "the value is ${value.length} characters; a knob's value reads at a glance, at most ${limits.carry}",
            )
        if (variant.isEmpty())
            problems.add(waypoint, "it changes nothing: give it the numbers, tags, alerts or flows it shows")
        // The frame is built as a detour step on a copy of the stage, so its flows, tags, counters
        // and gates are checked against this step's stage without changing it. Title and focus
        // come from the base step. In the merge below, metrics replace by label, counters by block
        // and label, and gates by block. Flows and badges are appended, and alerts are
        // de-duplicated. Example: base metrics QPS 1k and p99 40ms with a frame of p99 90ms and
        // errors 2% give QPS 1k, p99 90ms, errors 2%.
        val frame = buildStep(
            ScriptStep(
                title = base.title.ifEmpty { "value" },
                focus = base.focus,
                flows = variant.flows,
                tags = variant.tags,
                alerts = variant.alerts,
                metrics = variant.metrics,
                callout = variant.callout,
                counters = variant.counters,
                gates = variant.gates,
            ),
            waypoint, blocks, links, LinkedHashSet(onStage), everOnStage, problems,
            detour = true,
        )
        /** The merge: a value's metric replaces the step's metric of the same
         *  label, and its other metrics are added after */
        return SceneVariant(value, base.copy(
            metrics = base.metrics.map { metric ->
                frame.metrics.firstOrNull { it.label == metric.label } ?: metric
            } + frame.metrics.filter { metric -> base.metrics.none { it.label == metric.label } },
            flows = base.flows + frame.flows,
            badges = base.badges + frame.badges,
            counters = base.counters.filter { c ->
                frame.counters.none { it.block == c.block && it.label == c.label }
            } + frame.counters,
            gates = base.gates.filter { g -> frame.gates.none { it.block == g.block } } + frame.gates,
            callout = frame.callout ?: base.callout,
            alerts = (base.alerts + frame.alerts).distinct(),
        ))
    }

    /** A detour's steps follow the usual rules, but its stage changes stay
     *  local to it */
    private fun buildDetour(
        steps: List<ScriptStep>,
        where: ScriptPath,
        blocks: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        onStage: Set<String>,
        everOnStage: MutableSet<String>,
        problems: ProblemLog,
    ): List<SceneStep> {
        // limits.detour is an inclusive range on the detour's step count. A count outside it is
        // reported, and the steps are still built.
        if (steps.size !in limits.detour)
            problems.add(
                where,
                "it has ${steps.size} steps; a detour is ${limits.detour.first} to ${limits.detour.last}",
            )
        /** Onto a COPY of the stage: mutation inside, nothing out */
        val local = LinkedHashSet(onStage)
        // Detour steps share the local stage, so each one sees the previous detour step's changes.
        // They feed everOnStage, so blocks brought on in a detour count as having come on stage.
        // detour = true stops them carrying plays.
        return steps.mapIndexed { index, step ->
            buildStep(step, ScriptPath("$where, step ${index + 1}"),
                blocks, links, local, everOnStage, problems, detour = true)
        }
    }

    /**
     * Builds one step against the live stage. It applies the step's stage change to onStage first,
     * then checks everything that must be on stage against the result, and attaches a play last.
     * onStage belongs to the caller and is changed in place.
     */
    private fun buildStep(
        step: ScriptStep,
        where: ScriptPath,
        blocks: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        onStage: LinkedHashSet<String>,
        everOnStage: MutableSet<String>,
        problems: ProblemLog,
        detour: Boolean = false,
    ): SceneStep {
        val blockIds = blocks.keys
        if (step.title.isBlank()) problems.add(where, "title is missing")

        val added: List<String>
        val stage = step.stage
        if (stage != null) {
            /** A step either sets its stage outright or adds and removes,
             *  not both */
            if (step.add.isNotEmpty() || step.remove.isNotEmpty())
                problems.add(
                    where,
                    "it says its stage outright and also adds or removes: one or the other",
                )
            // Unknown names are reported and dropped, and repeats are collapsed; the stage is then
            // replaced whole in the listed order. Example: stage [a, b] over an on-stage set of
            // {b, c} adds only a and leaves {a, b}.
            val staged = stage.checkNames(blockIds, problems, where, "stage").distinct()
            added = staged.filter { it !in onStage }
            onStage.clear()
            onStage.addAll(staged)
        } else {
            // Without a stage, additions are applied before removals, so a block both added and
            // removed ends off stage but still counts as added. Blocks added again while already
            // on stage also count as added.
            added = step.add.checkNames(blockIds, problems, where, "add")
            onStage.addAll(added)
            onStage.removeAll(step.remove.checkNames(blockIds, problems, where, "remove").toSet())
        }
        // Only blocks this step brought on are recorded; blocks kept from earlier steps were
        // recorded when they came on.
        everOnStage.addAll(added)

        // An explicit focus keeps only names that are on stage, and if none survive it stays
        // empty. Without one, the focus is what this step added, or the whole stage when nothing
        // was added.
        val focus = step.focus?.let { named ->
            named.checkOnStage(blockIds, problems, where, onStage, "focus")
        } ?: added.ifEmpty { onStage.toList() }

        // Flows, badges and counters each drop an invalid item after reporting it.
        val flows = step.flows.mapNotNull { it.buildFlow(where, links, onStage, problems) }
        val badges = step.tags.mapNotNull { it.buildBadge(where, onStage, problems) }
        // Alerts keep only names that are both known and on stage.
        val alerts = step.alerts.checkOnStage(blockIds, problems, where, onStage, "alerts")
        // Metrics are only checked: the step keeps step.metrics as written, blank ones included.
        step.metrics.forEach { metric ->
            if (metric.label.isBlank() || metric.value.isBlank())
                problems.add(where, "a metric needs a label and a value")
        }
        val counters = step.counters.mapNotNull { it.buildCounter(where, onStage, problems) }
        // A gate counts only if its block is on stage and has no gate yet in this step; the first
        // gate for a block wins.
        val gates = buildSet {
            step.gates.fold(mutableSetOf<String>()) { seen, gate ->
                when {
                    gate.block !in onStage ->
                        problems.add(where, "a gate is on ${gate.block}, which is not on stage")
                    !seen.add(gate.block) ->
                        problems.add(where, "${gate.block} has two gates")
                    else -> add(SceneGate(gate.block, gate.open))
                }
                seen
            }
        }.toList()
        // Ghosts only need to be known blocks; they are not checked against the stage.
        val ghosts = step.ghosts.checkNames(blockIds, problems, where, "ghosts").distinct()

        // Body lines are trimmed, and blank ones are removed.
        val body = step.body.map { it.trim() }.filter { it.isNotEmpty() }

        val callout = step.callout?.buildCallout(where, problems)
        val panel = step.panel?.buildPanel(where, problems)

        /** A peek must point at a block on stage that has lines to show */
        val peek = step.peek?.buildPeek(where, blocks, onStage, problems)

        /** The step's log line, if it has one */
        val log = step.log?.buildLog(where, problems)

        // Each entry maps to itself: a null stays null and an invalid peek also becomes null, so
        // the list keeps the script's length and order.
        val linePeeks = step.linePeeks.map { it?.buildPeek(where, blocks, onStage, problems) }

        val phase = step.phase?.trim()?.takeIf { it.isNotEmpty() }

        // onStage.toList() stores a copy, so later steps changing onStage do not change this
        // step's stage.
        val built = SceneStep(
            step.title.trim(), body, onStage.toList(), focus,
            flows, badges, callout, alerts, step.metrics,
            short = step.short?.trim()?.takeIf { it.isNotEmpty() },
            phase = phase,
            panel = panel,
            counters = counters,
            gates = gates,
            ghosts = ghosts,
            peek = peek,
            log = log,
            linePeeks = linePeeks,
            page = step.page?.trim()?.takeIf { it.isNotEmpty() },
        )
        // A step without a play is finished here.
        val play = step.play ?: return built
        /** A step inside a detour may not carry a play of its own */
        if (detour) {
            problems.add(where, "a detour does not ask again: keep its play on the step that opens it")
            return built
        }
        /** The play is built against the finished step */
        return built.copy(play = buildPlay(play, where, built, blocks, links,
            onStage, everOnStage, problems))
    }

    /**
     * All three checks run, so every problem is reported before the counter is dropped. A missing
     * from is read as 0 for the test, so only a negative value or a negative from fails.
     */
    private fun ScriptCounter.buildCounter(
        where: ScriptPath,
        onStage: Set<String>,
        problems: ProblemLog,
    ): SceneCounter? {
        var fits = true
        if (block !in onStage)
            problems.add(where, "a counter is on $block, which is not on stage").also { fits = false }
        if (label.isBlank())
            problems.add(where, "the counter on $block has no label").also { fits = false }
        /** Counters never go below zero */
        if (value < 0 || (from ?: 0) < 0)
            problems.add(where, "the counter on $block goes below 0").also { fits = false }
        return if (fits) SceneCounter(block, label.trim(), value, from) else null
    }

    /**
     * Resolves a peek to a block on stage with lines to show, and checks the requested range
     * against those lines.
     */
    private fun ScriptPeek.buildPeek(
        where: ScriptPath,
        blocks: Map<String, ScriptBlock>,
        onStage: Set<String>,
        problems: ProblemLog,
    ): ScenePeek? {
        // target is null for an unknown block, and lines falls back to the block's source.
        val target = blocks[block]
        val lines = source ?: target?.source
        /** Without its own source a peek uses its block's; a missing end
         *  line means the start line */
        val first = startLine
        val last = endLine ?: first
        // Each failing branch reports and returns null at once, so at most one of these three
        // problems is recorded per peek.
        when {
            target == null ->
                problems.add(where, "the peek is at $block, which is not a block").also { return null }
            block !in onStage ->
                problems.add(where, "the peek is at $block, which is not on stage").also { return null }
            lines == null ->
                problems.add(where, "the peek is at $block, which has no lines to show").also { return null }
        }
        if (first != null && last != null) {
            val top = maxOf(lines!!.startLine, lines.endLine)
            if (first < lines.startLine || last > top || last < first)
                problems.add(
                    where,
                    "the peek shows lines $first to $last; $block has lines ${lines.startLine} to $top",
                ).also { return null }
        }
        // Without a start line, the stored end line is null too. The peek keeps its own source,
        // which may be null, not its block's.
        return ScenePeek(block, first, if (first == null) null else last, source)
    }

    /**
     * Checks a flow against the link map and the stage. A missing link or an unknown kind makes it
     * null, while the other checks only report.
     */
    private fun ScriptFlow.buildFlow(
        where: ScriptPath,
        links: Map<String, ScriptLink>,
        onStage: Set<String>,
        problems: ProblemLog,
    ): SceneFlow? {
        // The flow's link is looked up by key: from>to, or the link's own id.
        val named = links[link]
        val shape = FlowKind.entries.firstOrNull { it.id == kind }
        when {
            named == null ->
                problems.add(
                    where,
                    "flows name $link, which is not a link (a link's key is from>to unless it has an id)",
                )
            // named is non-null here because the branch above caught null.
            named.from !in onStage || named.to !in onStage ->
                problems.add(where, "flow $link moves along a link whose ends are not both on stage")
        }
        if (shape == null)
            problems.add(
                where,
                "flow $link has kind $kind, not one of ${FlowKind.entries.joinToString { it.id }}",
            )
        // limits.dots is an inclusive range on the dot count.
        if (dots !in limits.dots)
            problems.add(
                where,
                "flow $link has $dots dots; ${limits.dots.first} to ${limits.dots.last}",
            )
        /** What a packet carries must stay short */
        val parcel = carry?.trim()?.takeIf { it.isNotEmpty() }
        if (parcel != null && parcel.length > limits.carry)
            problems.add(
                where,
                "flow $link carries \"$parcel\", ${parcel.length} characters; a packet reads at a glance, at most ${limits.carry}: say the rest in the words",
            )
        val answer = back?.trim()?.takeIf { it.isNotEmpty() }
        // An unknown return kind is reported and stored as null.
        val answerShape = backKind?.trim()?.takeIf { it.isNotEmpty() }?.let { word ->
            FlowKind.entries.firstOrNull { it.id == word } ?: run {
                problems.add(
                    where,
                    "flow $link comes back as $word, not one of ${FlowKind.entries.joinToString { it.id }}",
                )
                null
            }
        }
        /** Only a round trip may say how it comes back */
        when {
            // backKind is tested untrimmed here, so even a blank return kind on a one-way flow is
            // reported.
            !both && (answer != null || backKind != null) ->
                problems.add(
                    where,
                    "flow $link says how it comes back but is not a round trip: set both",
                )
        }
        if (answer != null && answer.length > limits.carry)
            problems.add(
                where,
                "flow $link comes back carrying \"$answer\", ${answer.length} characters; at most ${limits.carry}",
            )
        /** The wait is a fraction of a trip: 0 to 1 */
        if (wait.isNaN() || wait < 0 || wait > 1)
            // NaN needs its own test, because every comparison with NaN is false and the range
            // tests alone would let it through.
            problems.add(where, "flow $link waits $wait of a trip; 0 to 1")
        return if (named == null || shape == null) null
               else SceneFlow(
                   link, reverse, dots, shape,
                   carry = parcel,
                   both = both,
                   back = answer,
                   backKind = answerShape,
                   wait = wait,
               )
    }

    private fun ScriptTag.buildBadge(
        where: ScriptPath,
        onStage: Set<String>,
        problems: ProblemLog,
    ): SceneBadge? {
        // Read into a local, which lets the null check smart-cast it for the range tests.
        val level = meter
        var fits = true
        if (block !in onStage)
            problems.add(where, "a tag is on $block, which is not on stage").also { fits = false }
        if (text.isBlank())
            problems.add(where, "the tag on $block has no text").also { fits = false }
        // As with a flow's wait, NaN is tested separately from the 0 to 1 range.
        if (level != null && (level.isNaN() || level < 0 || level > 1))
            problems.add(where, "the tag on $block has meter $level; a meter is 0 to 1").also { fits = false }
        return if (fits) SceneBadge(block, text.trim(), tone, icon, level) else null
    }

    private fun ScriptCallout.buildCallout(
        where: ScriptPath,
        problems: ProblemLog,
    ): SceneCallout? {
        // The kind must match a CalloutKind id exactly. An unknown kind or blank text drops the
        // callout after reporting.
        val shape = CalloutKind.entries.firstOrNull { it.id == kind }
        if (shape == null)
            problems.add(
                where,
                "callout kind $kind is not one of ${CalloutKind.entries.joinToString { it.id }}",
            )
        if (text.isBlank()) problems.add(where, "the callout has no text")
        return if (shape == null || text.isBlank()) null else SceneCallout(shape, text.trim())
    }

    /**
     * A panel is never dropped: problems are only reported, and an unknown row mark falls back to
     * PLAIN.
     */
    private fun ScriptPanel.buildPanel(
        where: ScriptPath,
        problems: ProblemLog,
    ): ScenePanel {
        if (title.isBlank()) problems.add(where, "the panel has no title")
        val rows = rows.map { row ->
            if (row.label.isBlank()) problems.add(where, "a panel row has no label")
            val mark = PanelRow.Mark.entries.firstOrNull { it.id == row.mark }
            if (mark == null)
                problems.add(
                    where,
                    "a panel row's mark is ${row.mark}, not ${PanelRow.Mark.entries.joinToString { it.id }}",
                )
            PanelRow(row.label.trim(), row.value.trim(), mark ?: PanelRow.Mark.PLAIN)
        }
        return ScenePanel(title.trim(), rows, icon)
    }

    private fun ScriptLog.buildLog(
        where: ScriptPath,
        problems: ProblemLog,
    ): SceneLog? {
        // A blank mark reads as plain. The message quotes the untrimmed mark.
        val glyph = mark.trim().ifEmpty { "plain" }
        if (glyph !in LOG_MARKS)
            problems.add(
                where,
                "the log's mark is ${mark}, not ${LOG_MARKS.joinToString()}",
            )
        if (subject.isBlank())
            problems.add(where, "the log line says nothing: give it a subject")
        return if (glyph in LOG_MARKS && subject.isNotBlank())
            SceneLog(subject.trim(), outcome.trim(), glyph) else null
    }

    /**
     * Keeps only names that are known blocks, in order and with repeats, and reports each unknown
     * one; what names the field in the message.
     */
    private fun List<String>.checkNames(
        blocks: Set<String>,
        problems: ProblemLog,
        where: ScriptPath,
        what: String,
    ): List<String> {
        return filter {
            val known = it in blocks
            if (!known) problems.add(where, "$what names $it, which is not a block")
            known
        }
    }

    /**
     * Two filters: an unknown name gets only the unknown-block problem, and a known name off stage
     * gets the not-on-stage problem.
     */
    private fun List<String>.checkOnStage(
        blocks: Set<String>,
        problems: ProblemLog,
        where: ScriptPath,
        onStage: Set<String>,
        what: String,
    ): List<String> = checkNames(blocks, problems, where, what).filter {
        val shown = it in onStage
        if (!shown) problems.add(where, "$what names $it, which is not on stage")
        shown
    }

    /** Problems are collected, not thrown one at a time */
    private class ProblemLog {
        /**
         * Problems keep the order they were added in, which is the order the checks ran.
         */
        private val found = mutableListOf<ScriptProblem>()
        /**
         * Exposes the same list the log adds to, typed as read-only.
         */
        val all: List<ScriptProblem> get() = found
        val any: Boolean get() = found.isNotEmpty()
        fun add(where: ScriptPath, message: String) {
            found += ScriptProblem(where, message)
        }
    }

    /**
     * CALL_CLAIMS and TONES are public; LOG_MARKS is private to this class.
     */
    companion object {
        /** The claims a link may make */
        val CALL_CLAIMS: List<String> = listOf("call")

        /** The marks a log line may carry */
        private val LOG_MARKS: List<String> = listOf("plain", "ok", "warn", "error")

        /** The tones unpainted phases take in turn */
        val TONES: List<String> = listOf("blue", "purple", "green", "orange", "pink", "yellow")
    }
}
