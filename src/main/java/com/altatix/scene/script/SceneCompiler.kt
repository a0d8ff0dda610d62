/*
 * Checks a SceneScript and builds a Scene from it only when no problem was found. compile runs its
 * checks in a fixed order: block ids first, then links against those ids, then the optional view,
 * steps, pins, zones, phases and pages. Each check adds to one shared Problems collector instead
 * of stopping, and any recorded problem turns the result into Refused with the whole list. Steps
 * are compiled in order against one running stage of block ids. A play copies that stage for its
 * detours and knob values, so each check sees the stage as earlier steps left it. scene wraps
 * compile for callers that want an exception instead.
 */
package com.altatix.scene.script

import com.altatix.scene.SceneException
import com.altatix.scene.layout.GridLayout
import com.altatix.scene.layout.ScenePlacement
import com.altatix.scene.look.LookCatalog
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

/**
 * Turns a script into a Scene, or refuses it and names every mistake, each where to look.
 *
 * Every problem is collected before anything is returned.
 */
class SceneCompiler(
    private val looks: LookCatalog,
    private val placement: ScenePlacement = GridLayout,
    private val limits: ScriptLimits = ScriptLimits(),
) {

    /** Compile, keeping the reasons. Returns every problem, not just the first. */
    fun compile(script: SceneScript): ScriptResult {
        // This one collector goes to every check below. Nothing returns before all checks have
        // run, which is how Refused can list every mistake at once.
        val problems = Problems()
        if (script.title.isBlank()) problems.add(ScriptPath.SCRIPT, "title is missing")
        // known holds each non-blank block id once. Links, pins, zones and the step checks all
        // test the names they use against it.
        val known = checkBlocks(script.blocks, problems)
        // The returned map is keyed by link.key(), the same key a step's flow names.
        val links = checkLinks(script.links, known, problems)

        // A missing, empty or whitespace-only view counts as none. An unknown name records a
        // problem listing the valid ids and leaves view null.
        val view = script.view?.trim()?.takeIf { it.isNotEmpty() }?.let { named ->
            (SceneView.of(named)
                ?: SceneView.entries.joinToString { it.id }
                    .let { problems.add(ScriptPath.SCRIPT, "view \"$named\" is not one of $it"); null })
        }
        // A relay may run up to its beat limit when that is more than the step limit.
        val stepLimit = if (view == SceneView.RELAY) maxOf(limits.steps, limits.beats) else limits.steps
        // Blocks with a blank id are dropped before indexing, so byId has the same keys as known.
        // Those blocks were already reported by checkBlocks.
        val steps = compileSteps(
            script.steps,
            script.blocks.filter { it.id.isNotBlank() }.associateBy { it.id },
            links,
            stepLimit,
            problems,
        )
        val pins = compilePins(script.pins, known, problems)
        val zones = compileZones(script.zones, known, problems)
        // Phases and pages are checked against the raw script steps, not the compiled ones. For
        // pages this includes the steps inside play ways.
        val phases = compilePhases(script.phases, script.steps, problems)
        val pages = compilePages(script.pages, script.steps, problems)

        // Layout and assembly run only past this point. Here every block id is non-blank and of a
        // known kind, and every link end is a known block.
        if (problems.isNotEmpty()) return ScriptResult.Refused(problems.all)

        // The placement receives block ids and link end pairs in script order.
        val placed = placement.place(
            ids = script.blocks.map { it.id },
            edges = script.links.map { it.from to it.to },
        )

        // The Compiled result carries the input script alongside the built scene.
        return ScriptResult.Compiled(
            script = script,
            scene = Scene(
                title = script.title.trim(),
                summary = script.summary.trim(),
                blocks = script.blocks.map { block ->
                    val look = looks.look(block.id, block.kind)!!
                    // getValue throws if the placement returned no cell for an id; every block id
                    // was passed to place just above.
                    val cell = placed.cells.getValue(block.id)
                    // A non-blank block tone wins over the look's tone. The path loses trailing
                    // slashes, so "src/app/" becomes "src/app" and a bare "/" becomes empty and
                    // then null. A logo is lowercased.
                    SceneBlock(
                        id = block.id,
                        label = block.label.trim(),
                        kind = block.kind,
                        detail = block.detail.trim(),
                        shape = look.shape,
                        tone = block.tone?.takeIf { it.isNotBlank() } ?: look.tone,
                        glyph = look.glyph,
                        x = cell.x,
                        y = cell.y,
                        height = look.height,
                        source = block.source,
                        path = block.path?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() },
                        logo = block.logo?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
                        image = block.image?.trim()?.takeIf { it.isNotEmpty() },
                    )
                },
                links = script.links.map { link ->
                    SceneLink(
                        id = link.key(),
                        from = link.from,
                        to = link.to,
                        label = link.label.trim(),
                        expected = link.expected,
                        tone = link.tone?.trim()?.takeIf { it.isNotEmpty() },
                        claim = link.claim?.trim()?.takeIf { it.isNotEmpty() },
                    )
                },
                steps = steps,
                notes = script.notes,
                pins = pins,
                zones = zones,
                view = view,
                pages = pages,
                phases = phases,
            ),
        )
    }

    /** Compile, throwing on any problem. For callers that have nothing to recover with. */
    fun scene(script: SceneScript): Scene = when (val result = compile(script)) {
        is ScriptResult.Compiled -> result.scene
        is ScriptResult.Refused -> throw SceneException(
            422,
            "This scene could not be played: ${result.problems.joinToString("; ")}.",
        )
    }

    /**
     * The script's phases, each with a colour. No phases asked gives none.
     */
    private fun compilePhases(
        phases: List<ScriptPhase>,
        steps: List<ScriptStep>,
        problems: Problems,
    ): List<ScenePhase> {
        // With an empty phase list this returns at once, and none of the checks below run.
        if (phases.isEmpty()) return emptyList()
        // An over-long list is reported, but the phases are still checked and built, so their
        // other problems are reported too.
        if (phases.size > limits.phases) {
            problems.add(ScriptPath.SCRIPT, "it has ${phases.size} phases; merge neighbours, at most ${limits.phases}")
        }
        // asked holds trimmed names in declaration order; that order is the list shown when a step
        // names an unknown phase. A name repeated three times gives two problems.
        val asked = LinkedHashSet<String>()
        phases.forEach { phase ->
            val name = phase.name.trim()
            if (name.isEmpty()) problems.add(ScriptPath.SCRIPT, "a phase has no name")
            else if (!asked.add(name)) problems.add(ScriptPath.SCRIPT, "phase $name is there twice")
        }
        // A step may only name a declared phase, and every declared phase needs a step in it.
        val named = HashSet<String>()
        // Steps with no phase or a blank phase are skipped. Step paths are 1-based, so the first
        // step is reported as step 1.
        steps.forEachIndexed { index, step ->
            val phase = step.phase?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
            if (phase in asked) named.add(phase)
            else problems.add(ScriptPath.step(index + 1), "phase \"$phase\" is not one of ${asked.joinToString()}")
        }
        // Every declared phase that no step named gets a problem at its own path.
        asked.forEach { name ->
            if (name !in named) problems.add(ScriptPath.phase(name), "no step is in it; name it in a step's phase or leave it out")
        }
        // The palette index is the phase's position in the script list. With six tones, the
        // seventh phase without a tone gets PHASE_TONES[6 % 6], which is blue. Blank and duplicate
        // phases are still built here; the result is only used when no problem was recorded.
        return phases.mapIndexed { index, phase ->
            ScenePhase(
                name = phase.name.trim(),
                verb = phase.verb.trim(),
                does = phase.does.trim(),
                // Asked colour, or the palette's colour for this position.
                tone = phase.tone?.trim()?.takeIf { it.isNotEmpty() } ?: PHASE_TONES[index % PHASE_TONES.size],
                source = phase.source,
            )
        }
    }

    /**
     * Blank ids are reported and skipped entirely, so they never reach seen, the label check or
     * the look check.
     */
    private fun checkBlocks(blocks: List<ScriptBlock>, problems: Problems): Set<String> {
        val seen = HashSet<String>()
        blocks.forEach { block ->
            if (block.id.isBlank()) {
                problems.add(ScriptPath.SCRIPT, "a block has no id")
                return@forEach
            }
            // Problems about this block's own fields are reported at its block path. A repeated id
            // is reported at the script path.
            val here = ScriptPath.block(block.id)
            if (!seen.add(block.id)) problems.add(ScriptPath.SCRIPT, "block ${block.id} is there twice")
            if (block.label.isBlank()) problems.add(here, "label is missing")
            // A null look means the catalog has nothing for this id and kind. The message lists
            // looks.kinds as the choices.
            if (looks.look(block.id, block.kind) == null) {
                problems.add(here, "kind \"${block.kind}\" is not one of ${looks.kinds.joinToString()}")
            }
            // picture returns the message to record, or null when the image passes.
            block.image?.let { picture(it)?.let { why -> problems.add(here, why) } }
            // The name is trimmed and lowercased before matching, so "PostgreSQL" passes but
            // "apache-kafka" fails on its hyphen. A blank logo is not checked.
            block.logo?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                // A logo is a simple-icons slug: letters and digits only.
                if (!name.lowercase().matches(Regex("[a-z0-9]+")))
                    problems.add(here, "logo \"$name\" is not a mark's name (simple-icons slugs are letters and digits: postgresql, redis, apachekafka)")
            }
        }
        // The returned set is what links, pins, zones and steps test their block names against.
        return seen
    }

    /**
     * The returned map is what flows look up by key.
     */
    private fun checkLinks(links: List<ScriptLink>, known: Set<String>, problems: Problems): Map<String, ScriptLink> {
        val byKey = LinkedHashMap<String, ScriptLink>()
        links.forEach { link ->
            val key = link.key()
            // The two ends are checked separately, so a link with two unknown ends gets two
            // problems.
            if (link.from !in known) {
                problems.add(ScriptPath.link(key), "it names ${link.from}, which is not a block")
            }
            if (link.to !in known) {
                problems.add(ScriptPath.link(key), "it names ${link.to}, which is not a block")
            }
            // A blank claim counts as absent. Any other claim must be in CLAIMS, which holds only
            // "call".
            link.claim?.trim()?.takeIf { it.isNotEmpty() }?.let { claim ->
                if (claim !in CLAIMS)
                    problems.add(
                        ScriptPath.link(key),
                        "claim \"$claim\" is not one of ${CLAIMS.joinToString()}; leave it out for an arrow that is not a call",
                    )
            }
            // put returns the earlier link for a repeated key. The repeat is reported, and the map
            // keeps the later link.
            if (byKey.put(key, link) != null) {
                problems.add(ScriptPath.SCRIPT, "link $key is there twice; give one an id")
            }
        }
        return byKey
    }

    /**
     * The script's pages. Each needs an id of its own and written html.
     */
    private fun compilePages(
        pages: List<ScriptPage>,
        steps: List<ScriptStep>,
        problems: Problems,
    ): List<ScenePage> {
        // ids holds trimmed page ids in the order they are met.
        val ids = HashSet<String>()
        // mapNotNull drops each page with a blank id, a repeated id or no html, after recording
        // why. Of two pages with one id, the first is checked further and the second is dropped.
        val compiled = pages.mapNotNull { page ->
            val id = page.id.trim()
            // The order matters: ids.add runs before the html check. A page refused for missing
            // html still counts as one of the script's pages in the step check below.
            when {
                id.isEmpty() -> { problems.add(ScriptPath.SCRIPT, "a page has no id"); null }
                !ids.add(id) -> { problems.add(ScriptPath.SCRIPT, "two pages are called $id"); null }
                page.html.isNullOrBlank() -> {
                    problems.add(ScriptPath.SCRIPT, "page $id is not written yet: write it with explain_page")
                    null
                }
                else -> ScenePage(id = id, title = page.title.trim().ifEmpty { id }, html = page.html)
            }
        }
        // A step, or a step of one of its play's ways, may only show one of the script's pages.
        steps.forEachIndexed { index, step ->
            val detours = step.play?.ways.orEmpty().flatMapIndexed { w, way ->
                way.steps.mapIndexed { i, wayStep -> ScriptPath("${ScriptPath.step(index + 1)}, way ${w + 1}, step ${i + 1}") to wayStep }
            }
            (listOf(ScriptPath.step(index + 1) to step) + detours).forEach { (at, showing) ->
                val shown = showing.page?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
                // Each top-level step and each step of each play way is checked. A way step's path
                // adds its 1-based way and step numbers to the step's own path.
                if (shown !in ids) problems.add(at, "it shows page $shown, which is not one of the script's pages")
            }
        }
        // Only pages that passed every check are returned.
        return compiled
    }

    private fun compilePins(
        pins: List<ScriptPin>,
        known: Set<String>,
        problems: Problems,
    ): List<ScenePin> {
        // seen holds pin ids, whether they were given or generated.
        val seen = HashSet<String>()
        return pins.mapIndexedNotNull { index, pin ->
            val here = ScriptPath.pin(index + 1)
            // A pin without an id gets "pin" plus its 1-based position, so the third pin becomes
            // pin3. A later pin that is explicitly called pin3 then collides with it.
            val id = pin.id?.trim()?.takeIf { it.isNotEmpty() } ?: "pin${index + 1}"
            // ok gathers every failure, so all of a pin's problems are reported before the pin is
            // dropped.
            var ok = true
            if (pin.block !in known) { problems.add(here, "it is on ${pin.block}, which is not a block"); ok = false }
            // A pin needs either text or a non-blank image; blank text alone is allowed when an
            // image is given.
            if (pin.text.isBlank() && pin.image.isNullOrBlank()) { problems.add(here, "it says nothing"); ok = false }
            pin.image?.let { source -> picture(source)?.let { why -> problems.add(here, why); ok = false } }
            // The duplicate check runs even when earlier checks failed, so a bad pin still claims
            // its id.
            if (!seen.add(id)) { problems.add(ScriptPath.SCRIPT, "pin $id is there twice"); ok = false }
            if (ok) ScenePin(
                id = id,
                block = pin.block,
                text = pin.text.trim(),
                title = pin.title?.trim()?.takeIf { it.isNotEmpty() },
                image = pin.image?.trim()?.takeIf { it.isNotEmpty() },
            ) else null
        }
    }

    /**
     * A picture must be an /api/ address the app keeps. Returns the problem, or null when there is none.
     */
    private fun picture(image: String): String? =
        if (image.isBlank() || image.trim().startsWith("/api/")) null
        else "the picture $image is not one the app keeps (an /api/ address)"

    private fun compileZones(
        zones: List<ScriptZone>,
        known: Set<String>,
        problems: Problems,
    ): List<SceneZone> {
        // ids holds the zone ids seen so far.
        val ids = HashSet<String>()
        val zoneOf = HashMap<String, String>()  // block -> the zone already holding it
        // Zones are processed in script order. When two zones claim a block, the earlier zone
        // keeps it and the later zone is reported and dropped.
        return zones.mapNotNull { zone ->
            val here = ScriptPath.zone(zone.id)
            var ok = true
            when {
                // A zone with a blank id is still checked further, with its path built from that
                // blank id.
                zone.id.isBlank() -> { problems.add(ScriptPath.SCRIPT, "a zone has no id"); ok = false }
                !ids.add(zone.id) -> { problems.add(ScriptPath.SCRIPT, "zone ${zone.id} is there twice"); ok = false }
            }
            if (zone.label.isBlank()) { problems.add(here, "it has no name"); ok = false }
            if (zone.blocks.isEmpty()) { problems.add(here, "it holds no blocks"); ok = false }
            // distinct stops a block listed twice in one zone from being reported as already in
            // that zone. A zone that fails its label check still records its blocks in zoneOf, so
            // later zones holding them are reported.
            zone.blocks.distinct().forEach { block ->
                when {
                    // An unknown block is reported and never recorded in zoneOf.
                    block !in known -> { problems.add(here, "it holds $block, which is not a block"); ok = false }
                    // A block belongs to one zone at most.
                    block in zoneOf -> { problems.add(here, "$block is already in zone ${zoneOf.getValue(block)}"); ok = false }
                    else -> zoneOf[block] = zone.id
                }
            }
            // A zone without a tone reads as "muted". The block list is deduplicated in the same
            // way as in the check above.
            if (!ok) null else SceneZone(
                id = zone.id,
                label = zone.label.trim(),
                blocks = zone.blocks.distinct(),
                tone = zone.tone?.trim()?.takeIf { it.isNotEmpty() } ?: "muted",
            )
        }
    }

    /**
     * Compiles the top-level steps in order and then checks that every block appears somewhere.
     */
    private fun compileSteps(
        steps: List<ScriptStep>,
        byId: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        stepLimit: Int,
        problems: Problems,
    ): List<SceneStep> {
        // These are the same ids as compile's known set, taken from the filtered byId map.
        val known = byId.keys

        // Both checks only record problems; the steps are still compiled so that their own
        // problems are reported.
        if (steps.isEmpty()) problems.add(ScriptPath.SCRIPT, "it has no steps")
        // stepLimit comes from compile and is raised for the relay view. If limits.steps were 12
        // and limits.beats were 20, a relay script could have 20 steps.
        if (steps.size > stepLimit) problems.add(ScriptPath.SCRIPT, "it has ${steps.size} steps; split it, at most $stepLimit")

        // onStage is one set shared by all top-level steps, and each step changes it in turn. Its
        // insertion order becomes each step's shown list.
        val onStage = LinkedHashSet<String>()
        // everAsked gains every block that arrives in any step. Because the same set is handed to
        // plays, this includes the steps of play detours.
        val everAsked = HashSet<String>()
        // Each step's path is its 1-based position.
        val compiled = steps.mapIndexed { index, step ->
            compileStep(step, at = ScriptPath.step(index + 1), byId, links, onStage, everAsked, problems)
        }
        // Every block must come on stage in some step, unless the limits allow outlines.
        if (!limits.outlines) {
            // Each known block that never arrived yields its own problem.
            known.forEach { id ->
                if (id !in everAsked) {
                    problems.add(ScriptPath.SCRIPT, "block $id never comes on stage; add it in a step or leave it out")
                }
            }
        }
        return compiled
    }

    /**
     * Compiles one step against the stage it is given and updates that stage in place. The caller
     * passes the shared stage for top-level steps and a copy for detours and knob values.
     */
    private fun compileStep(
        step: ScriptStep,
        at: ScriptPath,
        byId: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        onStage: MutableSet<String>,
        everAsked: MutableSet<String>,
        problems: Problems,
        // A detour's steps may not carry a play of their own.
        detour: Boolean = false,
    ): SceneStep {
        // Block names are checked for existence against byId and, where needed, against onStage
        // after this step's changes.
        val known = byId.keys
        // A blank title is reported, and the step is still built with an empty title.
        if (step.title.isBlank()) problems.add(at, "title is missing")

        // Arrivals: either the stage is said outright, or it is adjusted, never both.
        var arrived: List<String>
        // A stage given outright replaces the stage, even when it is an empty list. arrived is the
        // asked blocks that were not on stage before. If the stage was {a, b} and the step asks
        // [b, c], then arrived is [c] and the stage becomes {b, c}.
        if (step.stage != null) {
            // When both are given, the conflict is reported and only the outright stage is
            // applied; add and remove are ignored.
            if (step.add.isNotEmpty() || step.remove.isNotEmpty()) {
                problems.add(at, "it says its stage outright and also adds or removes: one or the other")
            }
            // Unknown ids are reported and dropped before the stage is replaced.
            val asked = compileStepBlocks(known, problems, at, "stage", step.stage)
                .distinct()
            arrived = asked.filter { it !in onStage }
            onStage.clear()
            onStage.addAll(asked)
        } else {
            // Here arrived is every known id the step adds, including ids already on stage.
            // Removals are applied after adds, so a block both added and removed ends up off stage
            // but still counts as arrived.
            arrived = compileStepBlocks(known, problems, at, "add", step.add)
            onStage.addAll(arrived)
            onStage.removeAll(compileStepBlocks(known, problems, at, "remove", step.remove).toSet())
        }
        // Blocks count for the coverage check only by arriving. When no focus is given, it is the
        // arrivals, or the whole stage when nothing arrived. A given focus must name blocks on the
        // updated stage.
        everAsked.addAll(arrived)

        // Highlights must point at the stage as it stands, not as it stood.
        val focus = if (step.focus != null) compileStepOnStage(known, problems, at, onStage, "focus", step.focus)
        else arrived.ifEmpty { onStage.toList() }
        // Flows are checked against the link map and against the stage after this step's changes.
        // Rejected flows are dropped.
        val flows = step.flows.mapNotNull { flow(it, at, links, onStage, problems) }
        // Each tag becomes a badge only when its block is on stage and its text and meter pass.
        val badges = step.tags.mapNotNull { tag(it, at, onStage, problems) }
        // Alert ids must be known blocks and be on stage; others are reported and dropped.
        val alerts = compileStepOnStage(known, problems, at, onStage, "alerts", step.alerts)
        // Metrics are only checked; they are passed into the step unchanged, blank ones included.
        step.metrics.forEach { m ->
            if (m.label.isBlank() || m.value.isBlank()) problems.add(at, "a metric needs a label and a value")
        }
        // Counters are checked one at a time, and rejected ones are dropped.
        val counters = step.counters.mapNotNull { counter(it, at, onStage, problems) }
        // gated is local to this step, so a block may carry one gate in each step.
        val gated = HashSet<String>()
        // Each gate is checked in turn: its block must be on stage, and a repeated block is
        // reported and dropped.
        val gates = step.gates.mapNotNull { gate ->
            when {
                gate.block !in onStage -> { problems.add(at, "a gate is on ${gate.block}, which is not on stage"); null }
                !gated.add(gate.block) -> { problems.add(at, "${gate.block} has two gates"); null }
                else -> SceneGate(gate.block, gate.open)
            }
        }
        // Ghosts must be known blocks but need not be on stage.
        val ghosts = compileStepBlocks(known, problems, at, "ghosts", step.ghosts).distinct()

        // shown is a snapshot of the stage after this step's changes. Later steps mutating onStage
        // do not alter it.
        val compiled = SceneStep(
            title = step.title.trim(),
            body = step.body.map { it.trim() }.filter { it.isNotEmpty() },
            shown = onStage.toList(),
            focus = focus,
            flows = flows,
            badges = badges,
            callout = step.callout?.let { callout(it, at, problems) },
            alerts = alerts,
            metrics = step.metrics,
            short = step.short?.trim()?.takeIf { it.isNotEmpty() },
            phase = step.phase?.trim()?.takeIf { it.isNotEmpty() },
            panel = step.panel?.let { panel(it, at, problems) },
            counters = counters,
            gates = gates,
            ghosts = ghosts,
            peek = step.peek?.let { peek(it, at, byId, onStage, problems) },
            log = step.log?.let { log(it, at, problems) },
            linePeeks = step.linePeeks.map { it?.let { cited -> peek(cited, at, byId, onStage, problems) } },
            page = step.page?.trim()?.takeIf { it.isNotEmpty() },
        )
        // Without a play, the step is complete.
        val ask = step.play ?: return compiled
        // Way steps and knob values are compiled with detour set. A play on them is reported, and
        // the step is returned without it.
        if (detour) {
            problems.add(at, "a detour does not ask again: keep its play on the step that opens it")
            return compiled
        }
        // The play sees the stage after this step and shares everAsked, so blocks that arrive in
        // its detours count for coverage.
        return compiled.copy(play = play(ask, at, compiled, byId, links, onStage, everAsked, problems))
    }

    private fun play(
        play: ScriptPlay,
        at: ScriptPath,
        asked: SceneStep,
        byId: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        stage: Set<String>,
        everAsked: MutableSet<String>,
        problems: Problems,
    ): ScenePlay? {
        // An unknown kind returns null at once, so none of the kind-specific checks below run.
        val kind = PlayKind.entries.firstOrNull { it.id == play.kind } ?: run {
            problems.add(at, "play kind ${play.kind} is not one of ${PlayKind.entries.joinToString { it.id }}")
            return null
        }
        // A blank prompt is reported but does not stop the play from being built.
        if (play.prompt.isBlank()) problems.add(at, "the play asks nothing: give it a prompt")
        // Hints are trimmed and blanks are dropped before they are counted against limits.hints.
        val hints = play.hints.map { it.trim() }.filter { it.isNotEmpty() }
        if (hints.size > limits.hints) problems.add(at, "the play has ${hints.size} hints; at most ${limits.hints}")
        val why = play.why?.trim()?.takeIf { it.isNotEmpty() }

        // Each kind owns its fields; a field set on another kind is refused.
        if (kind != PlayKind.PREDICT && play.answer != null) {
            problems.add(at, "a ${kind.id} has no answer: only a guess (predict) has one")
        }
        // Only pick and break accept ways; any other kind that sets them gets one problem.
        if (kind != PlayKind.PICK && kind != PlayKind.BREAK && play.ways.isNotEmpty()) {
            problems.add(at, "a ${kind.id} has no ways; a choice (pick) or a break does")
        }
        // A label counts as set when it is non-null, even if it is blank.
        if (kind != PlayKind.KNOB && (play.variants.isNotEmpty() || play.label != null)) {
            problems.add(at, "a ${kind.id} has no label or variants; a knob does")
        }

        // Every branch builds its play even when it recorded problems; the result is only used
        // when the whole script passed.
        return when (kind) {
            PlayKind.PREDICT -> {
                // Only the first failing reason in this when is reported: missing, then unknown,
                // then off stage.
                val answer = play.answer?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    answer == null -> problems.add(at, "a guess needs an answer: the block it goes to")
                    answer !in byId -> problems.add(at, "the answer $answer is not a block")
                    // stage is the stage after the asking step, which is what the reader sees when
                    // clicking.
                    answer !in stage -> problems.add(at, "the answer $answer is not on stage: the reader could not click it")
                }
                if (why == null) problems.add(at, "a guess needs a why: it is what a wrong guess learns from")
                ScenePlay(kind = kind, prompt = play.prompt.trim(), answer = answer, why = why, hints = hints)
            }

            PlayKind.PICK -> {
                // limits.ways is a range, and its ends are quoted in the message.
                if (play.ways.size !in limits.ways) {
                    problems.add(at, "a choice has ${play.ways.size} ways; ${limits.ways.first} to ${limits.ways.last}")
                }
                // labels holds trimmed way labels, so "A" and " A " count as the same label.
                val labels = HashSet<String>()
                val ways = play.ways.mapIndexed { i, way ->
                    val here = ScriptPath("$at, way ${i + 1}")
                    // A blank label is reported at the way's path, and a repeated label at the
                    // step's path.
                    if (way.label.isBlank()) problems.add(here, "it has no label")
                    else if (!labels.add(way.label.trim())) problems.add(at, "two ways are called ${way.label.trim()}")
                    if (way.block != null) problems.add(here, "a choice's way takes nothing down; a break's does (kind: break)")
                    // Each way's steps are compiled by detour on their own copy of the stage.
                    SceneWay(way.label.trim(), detour(way.steps, here, byId, links, stage, everAsked, problems))
                }
                ScenePlay(kind = kind, prompt = play.prompt.trim(), why = why, hints = hints, ways = ways)
            }

            // Each way takes one named block down and walks its own detour.
            PlayKind.BREAK -> {
                // limits.breaks bounds how many ways, and so how many blocks, a break may take
                // down.
                if (play.ways.size !in limits.breaks) {
                    problems.add(at, "a break has ${play.ways.size} blocks to take down; ${limits.breaks.first} to ${limits.breaks.last}")
                }
                // broken holds each block already taken down by an earlier way.
                val broken = HashSet<String>()
                val ways = play.ways.mapIndexed { i, way ->
                    val block = way.block?.trim()?.takeIf { it.isNotEmpty() }
                    // The path names the block when there is one, otherwise the way's 1-based
                    // position.
                    val here = ScriptPath("$at, break ${block ?: "${i + 1}"}")
                    // Only the first failing reason is reported. The repeat check runs only for a
                    // block that passed the earlier checks.
                    when {
                        block == null -> problems.add(here, "it takes nothing down: name the block the reader breaks")
                        block !in byId -> problems.add(here, "$block is not a block")
                        block !in stage -> problems.add(here, "$block is not on stage: the reader could not click it")
                        !broken.add(block) -> problems.add(at, "$block is taken down twice; give it one detour")
                    }
                    // An unlabelled way reads as its block's label.
                    val label = way.label.trim().ifEmpty { block?.let { b -> byId[b]?.label?.trim() } ?: block ?: "" }
                    // The label falls back from the way's own label to the block's trimmed label,
                    // then to the raw block name, then to empty. A way with no label on block db
                    // whose label is "Orders" reads "Orders".
                    SceneWay(
                        label = label,
                        steps = detour(way.steps, here, byId, links, stage, everAsked, problems),
                        block = block,
                    )
                }
                // ways keep script order, and a way's block is null when none was named.
                ScenePlay(kind = kind, prompt = play.prompt.trim(), why = why, hints = hints, ways = ways)
            }

            // Each value of the knob is the asked step with that value's changes laid over it.
            PlayKind.KNOB -> {
                // A blank label counts as missing.
                val label = play.label?.trim()?.takeIf { it.isNotEmpty() }
                if (label == null) problems.add(at, "a knob needs a label: what it turns (Users, Cache hit rate)")
                // limits.knob bounds how many values a knob may have.
                if (play.variants.size !in limits.knob) {
                    problems.add(at, "a knob has ${play.variants.size} values; ${limits.knob.first} to ${limits.knob.last}")
                }
                // measured is shared by all of this knob's values, which is how repeated values
                // are found.
                val measured = HashSet<String>()
                // Each value is built on the asked step, which has already been compiled.
                val variants = play.variants.mapIndexed { i, variant ->
                    variant(variant, i, at, asked, measured, byId, links, stage, everAsked, problems)
                }
                ScenePlay(kind = kind, prompt = play.prompt.trim(), why = why, hints = hints, label = label, variants = variants)
            }
        }
    }

    /**
     * A way's steps, on their own copy of the stage.
     */
    private fun detour(
        steps: List<ScriptStep>,
        at: ScriptPath,
        byId: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        stage: Set<String>,
        everAsked: MutableSet<String>,
        problems: Problems,
    ): List<SceneStep> {
        // A detour outside limits.detour is reported, and its steps are still compiled.
        if (steps.size !in limits.detour) {
            problems.add(at, "it has ${steps.size} steps; a detour is ${limits.detour.first} to ${limits.detour.last}")
        }
        // walked starts as a copy of the stage, so detour steps never change the main sequence's
        // stage. Within the detour it is shared, so each step sees what the previous one left.
        val walked = LinkedHashSet(stage)
        // detour = true makes any play on these steps a problem.
        return steps.mapIndexed { i, step ->
            compileStep(step, at = ScriptPath("$at, step ${i + 1}"), byId, links, walked, everAsked, problems, detour = true)
        }
    }

    /**
     * One value of a knob: the asked step, with what the value changes laid over it.
     *
     * The value's changes are compiled as a step of their own on a copy of the stage, so the
     * same rules apply to them.
     */
    private fun variant(
        variant: ScriptVariant,
        index: Int,
        at: ScriptPath,
        asked: SceneStep,
        measured: MutableSet<String>,
        byId: Map<String, ScriptBlock>,
        links: Map<String, ScriptLink>,
        stage: Set<String>,
        everAsked: MutableSet<String>,
        problems: Problems,
    ): SceneVariant {
        // The trimmed value is what is stored and compared for repeats.
        val value = variant.value.trim()
        // The path uses the value, or the 1-based position when the value is blank.
        val here = ScriptPath("$at, value ${value.ifEmpty { "${index + 1}" }}")
        // An empty value is reported and never recorded. A value already in measured is reported
        // at the knob's path.
        when {
            value.isEmpty() -> problems.add(here, "it has no value: what the knob reads there (1k, 90%)")
            value !in measured -> measured.add(value)
            else -> problems.add(at, "two values are called $value")
        }
        // A value is held to the same length limit as a flow's carried text.
        if (value.length > limits.carry) {
            problems.add(here, "the value is ${value.length} characters; a knob's value reads at a glance, at most ${limits.carry}")
        }
        // When variant.isEmpty is true, the problem is recorded and the value is still compiled.
        if (variant.isEmpty) problems.add(here, "it changes nothing: give it the numbers, tags, alerts or flows it shows")

        // The changes are compiled as a step with no stage, add or remove, so nothing arrives. Its
        // stage is a fresh copy of the one the asked step ended with. Reusing the asked title, or
        // "value" when that is blank, avoids a second missing-title problem.
        val turn = compileStep(
            ScriptStep(
                title = asked.title.ifEmpty { "value" },
                focus = asked.focus,
                flows = variant.flows,
                tags = variant.tags,
                alerts = variant.alerts,
                metrics = variant.metrics,
                callout = variant.callout,
                counters = variant.counters,
                gates = variant.gates,
            ),
            at = here,
            byId = byId,
            links = links,
            onStage = LinkedHashSet(stage),
            everAsked = everAsked,
            problems = problems,
            detour = true,
        )

        // Metrics are overridden by label, counters by block and label, gates by block;
        // flows, badges and alerts add up.
        val metrics = asked.metrics.map { base ->
            turn.metrics.find { it.label == base.label } ?: base
        } + turn.metrics.filter { added -> asked.metrics.none { it.label == added.label } }

        // Worked merge: asked metrics [Users 1k, p99 20ms] and value metrics [p99 80ms, Errors 2%]
        // give [Users 1k, p99 80ms, Errors 2%]. Alerts are deduplicated after joining. Every other
        // field, including shown and focus, comes from the asked step unchanged.
        return SceneVariant(
            value = value,
            step = asked.copy(
                metrics = metrics,
                flows = asked.flows + turn.flows,
                alerts = (asked.alerts + turn.alerts).distinct(),
                badges = asked.badges + turn.badges,
                counters = (asked.counters.filter { c -> turn.counters.none { it.block == c.block && it.label == c.label } }) + turn.counters,
                gates = (asked.gates.filter { g -> turn.gates.none { it.block == g.block } }) + turn.gates,
                // The value's callout wins over the asked step's.
                callout = turn.callout ?: asked.callout,
            ),
        )
    }

    /**
     * A counter is dropped when any check fails, and each failing check is reported.
     */
    private fun counter(counter: ScriptCounter, at: ScriptPath, stage: Set<String>, problems: Problems): SceneCounter? {
        // ok gathers every failure, so all of the counter's problems are reported together.
        var ok = true
        if (counter.block !in stage) {
            problems.add(at, "a counter is on ${counter.block}, which is not on stage")
            ok = false
        }
        if (counter.label.isBlank()) {
            problems.add(at, "the counter on ${counter.block} has no label")
            ok = false
        }
        // A missing from is treated as 0 here. A negative value or a negative from is reported.
        if (counter.value < 0 || (counter.from ?: 0) < 0) {
            problems.add(at, "the counter on ${counter.block} goes below 0")
            ok = false
        }
        // Only a counter that passed every check is built.
        if (!ok) return null
        return SceneCounter(counter.block, counter.label.trim(), counter.value, counter.from)
    }

    /**
     * A look at a block's source lines, refused unless the block is on stage and the lines
     * are within its source.
     */
    private fun peek(
        peek: ScriptPeek,
        at: ScriptPath,
        byId: Map<String, ScriptBlock>,
        stage: Set<String>,
        problems: Problems,
    ): ScenePeek? {
        // The explicit source wins; otherwise the block's own source is used.
        val block = byId[peek.block]
        val source = peek.source ?: block?.source

        // The checks run in order, and the first failure returns null, so a peek at an unknown
        // block is never also reported as off stage.
        when {
            block == null -> { problems.add(at, "the peek is at ${peek.block}, which is not a block"); return null }
            peek.block !in stage -> { problems.add(at, "the peek is at ${peek.block}, which is not on stage"); return null }
            source == null -> { problems.add(at, "the peek is at ${peek.block}, which has no lines to show"); return null }
        }

        // A null start means the peek shows the whole source, and an endLine given without a
        // startLine is ignored.
        val start = peek.startLine
        // A missing end makes the peek a single line.
        val end = peek.endLine ?: start
        // last is the larger of the source's two line numbers. The !! holds because a null source
        // returned above.
        val last = maxOf(source!!.startLine, source.endLine)

        if (start != null && (start < source.startLine || end!! > last || end < start)) {
            problems.add(at, "the peek shows lines $start to $end; ${peek.block} has lines ${source.startLine} to $last")
            return null
        }

        // endLine is null whenever start is. Only the peek's explicit source is stored, not the
        // block's.
        return ScenePeek(
            block = peek.block,
            startLine = start,
            endLine = if (start != null) end else null,
            source = peek.source,
        )
    }

    private fun flow(
        flow: ScriptFlow,
        at: ScriptPath,
        links: Map<String, ScriptLink>,
        stage: Set<String>,
        problems: Problems,
    ): SceneFlow? {
        // Flows name links by the key that checkLinks used.
        val link = links[flow.link]
        // kind is null when the id matches no FlowKind.
        val kind = FlowKind.entries.firstOrNull { it.id == flow.kind }

        // The stage check runs only when the link exists, and both of its ends must be on stage.
        if (link == null) problems.add(at, "flows name ${flow.link}, which is not a link (a link's key is from>to unless it has an id)")
        else if (link.from !in stage || link.to !in stage) {
            problems.add(at, "flow ${flow.link} moves along a link whose ends are not both on stage")
        }
        if (kind == null) problems.add(
            at,
            "flow ${flow.link} has kind ${flow.kind}, not one of ${FlowKind.entries.joinToString { it.id }}",
        )
        // limits.dots is a range, and its ends are quoted in the message.
        if (flow.dots !in limits.dots) {
            problems.add(at, "flow ${flow.link} has ${flow.dots} dots; ${limits.dots.first} to ${limits.dots.last}")
        }
        // A carried value must be short enough to read on the dot.
        val carry = flow.carry?.trim()?.takeIf { it.isNotEmpty() }
        // A blank carry counts as none; otherwise its trimmed length is compared.
        if (carry != null && carry.length > limits.carry) {
            problems.add(
                at,
                "flow ${flow.link} carries \"$carry\", ${carry.length} characters; a packet " +
                    "reads at a glance, at most ${limits.carry}: say the rest in the words",
            )
        }
        // A round trip may say what comes back, and as which kind.
        val back = flow.back?.trim()?.takeIf { it.isNotEmpty() }
        // An unknown back kind is reported and becomes null, and the flow is still built.
        val backKind = flow.backKind?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            FlowKind.entries.firstOrNull { it.id == id }.also {
                if (it == null) problems.add(
                    at,
                    "flow ${flow.link} comes back as $id, not one of ${FlowKind.entries.joinToString { kind -> kind.id }}",
                )
            }
        }
        // Giving a back text or a back kind without both is reported.
        if (!flow.both && (back != null || flow.backKind != null)) {
            problems.add(at, "flow ${flow.link} says how it comes back but is not a round trip: set both")
        }
        // Returned text is held to the same limit as carried text.
        if (back != null && back.length > limits.carry) {
            problems.add(at, "flow ${flow.link} comes back carrying \"$back\", ${back.length} characters; at most ${limits.carry}")
        }
        // NaN passes none of the ordered comparisons, so it is tested on its own. Both 0 and 1 are
        // allowed.
        if (flow.wait.isNaN() || flow.wait < 0.0 || flow.wait > 1.0) {
            problems.add(at, "flow ${flow.link} waits ${flow.wait} of a trip; 0 to 1")
        }

        // Only a missing link or kind drops the flow. With other problems it is still built, and
        // it is discarded with the rest when compile refuses.
        if (link == null || kind == null) return null
        return SceneFlow(flow.link, flow.reverse, flow.dots, kind, carry, flow.both, back, backKind, flow.wait)
    }

    private fun tag(tag: ScriptTag, at: ScriptPath, stage: Set<String>, problems: Problems): SceneBadge? {
        // A null meter means the badge has no meter and is not checked.
        val meter = tag.meter
        // bad gathers every failure, so all of the tag's problems are reported before it is
        // dropped.
        var bad = false
        if (tag.block !in stage) { problems.add(at, "a tag is on ${tag.block}, which is not on stage"); bad = true }
        if (tag.text.isBlank()) { problems.add(at, "the tag on ${tag.block} has no text"); bad = true }
        // NaN and values outside 0 to 1 are refused.
        if (meter != null && (meter.isNaN() || meter < 0.0 || meter > 1.0)) {
            problems.add(at, "the tag on ${tag.block} has meter $meter; a meter is 0 to 1")
            bad = true
        }
        // Only a tag that passed every check becomes a badge.
        if (bad) return null
        return SceneBadge(tag.block, tag.text.trim(), tag.tone, tag.icon, meter)
    }

    /**
     * A titled panel of labelled rows, each with a mark.
     */
    private fun panel(panel: ScriptPanel, at: ScriptPath, problems: Problems): ScenePanel {
        // Unlike most parts, a panel is always returned, and its problems only block compile as a
        // whole.
        if (panel.title.isBlank()) problems.add(at, "the panel has no title")
        // A row with a blank label is reported and still built.
        val rows = panel.rows.map { row ->
            if (row.label.isBlank()) problems.add(at, "a panel row has no label")
            // An unknown mark is reported and then read as PLAIN, so the row is still built.
            val mark = PanelRow.Mark.entries.firstOrNull { it.id == row.mark } ?: run {
                problems.add(at, "a panel row's mark is ${row.mark}, not ${PanelRow.Mark.entries.joinToString { it.id }}")
                PanelRow.Mark.PLAIN
            }
            PanelRow(row.label.trim(), row.value.trim(), mark)
        }
        // panel.icon is passed through unchecked.
        return ScenePanel(panel.title.trim(), rows, panel.icon)
    }

    /**
     * One log line of a step. An empty mark reads as plain; any other mark must be one of LOG_MARKS.
     */
    private fun log(log: ScriptLog, at: ScriptPath, problems: Problems): SceneLog? {
        // A blank or whitespace-only mark becomes "plain", so it always passes.
        val mark = log.mark.trim().ifEmpty { "plain" }
        // The message quotes the mark as written, not as trimmed.
        if (mark !in LOG_MARKS) problems.add(at, "the log's mark is ${log.mark}, not ${LOG_MARKS.joinToString()}")
        if (log.subject.isBlank()) problems.add(at, "the log line says nothing: give it a subject")
        // Either failure drops the log line after both checks have been reported.
        if (mark !in LOG_MARKS || log.subject.isBlank()) return null
        return SceneLog(log.subject.trim(), log.outcome.trim(), mark)
    }

    private fun callout(callout: ScriptCallout, at: ScriptPath, problems: Problems): SceneCallout? {
        // kind is null when the id matches no CalloutKind.
        val kind = CalloutKind.entries.firstOrNull { it.id == callout.kind }
        if (kind == null) problems.add(
            at,
            "callout kind ${callout.kind} is not one of ${CalloutKind.entries.joinToString { it.id }}",
        )
        // Both checks run before either can drop the callout, so both problems can be reported.
        if (callout.text.isBlank()) problems.add(at, "the callout has no text")
        // The callout is built only with a known kind and some text.
        return if (kind == null || callout.text.isBlank()) null
        else SceneCallout(kind, callout.text.trim())
    }

    /**
     * Problems keeps every recorded problem in the order it was added; compile returns that list
     * when refusing.
     */
    private class Problems {
        val all = ArrayList<ScriptProblem>()
        /**
         * Each call appends one problem; nothing is removed or deduplicated.
         */
        fun add(at: ScriptPath, message: String) { all.add(ScriptProblem(at, message)) }
        fun isNotEmpty(): Boolean = all.isNotEmpty()
    }

    /**
     * Keeps the known ids in their given order, repeats included, and reports each unknown id
     * under the field's name.
     */
    private fun compileStepBlocks(
        known: Set<String>,
        problems: Problems,
        at: ScriptPath,
        field: String,
        ids: List<String>,
    ): List<String> = ids.filter { id ->
        val real = id in known
        if (!real) problems.add(at, "$field names $id, which is not a block")
        real
    }

    /**
     * Unknown ids are reported once, as not being blocks, and are filtered out before the stage
     * test, so they are never also reported as off stage.
     */
    private fun compileStepOnStage(
        known: Set<String>,
        problems: Problems,
        at: ScriptPath,
        stage: Set<String>,
        field: String,
        ids: List<String>,
    ): List<String> = compileStepBlocks(known, problems, at, field, ids).filter { id ->
        val onStage = id in stage
        if (!onStage) problems.add(at, "$field names $id, which is not on stage")
        onStage
    }

    /**
     * These lists are public, so other code can read the same choices the messages quote.
     */
    companion object {
        /** The claims a link may make. */
        val CLAIMS: List<String> = listOf("call")

        /** The marks a log line can carry. */
        val LOG_MARKS: List<String> = listOf("plain", "ok", "warn", "error")

        /** Phase colours, handed out by position to phases that ask for none. */
        val PHASE_TONES: List<String> = listOf("blue", "purple", "green", "orange", "pink", "yellow")
    }
}
