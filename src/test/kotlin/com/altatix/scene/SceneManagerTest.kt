/*
 * Runs each SceneManager job end to end over the sample folder through FolderSources, and checks
 * the block ids, step titles and texts of the scene it builds. The jobs that read the code index
 * share placeOrder as their function. refusal wraps a job in runBlocking and reduces the
 * SceneException it must throw to a status and message pair. The last test compares those pairs
 * for each kind of missing input. The sequence and evidence tests first read their input as JSON
 * from the same folder through Json.mapper, then hand it to the manager.
 */
package com.altatix.scene

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.timeline.TimelineResponse
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.source.SceneSources
import com.altatix.stubs.FolderSources
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Every job of SceneManager, over the README's sample folder. */
class SceneManagerTest {
    private val folder = Path.of("example/sample")
    private val manager = SceneManager(FolderSources(folder))
    /**
     * The function id that run, function, functionScript and impact all start from; it must be in
     * the sample index, or those jobs refuse with the 404 that "nope" gets below.
     */
    private val placeOrder = "shop.orders.Orders.placeOrder"

    /**
     * The job is a suspend lambda with the manager as receiver, so a call such as
     * infrastructure("") reads as if made on the manager; if the job returns normally,
     * assertThrows fails the test.
     */
    private fun refusal(job: suspend SceneManager.() -> Any?) =
        assertThrows<SceneException> { runBlocking { manager.job() } }.let { it.status to it.message }

    @Test
    fun `infrastructure draws the Terraform module chapter by chapter`() = runBlocking {
        val scene = manager.infrastructure("infra")
        // The three blocks come in the order of the chapters checked next: the load balancer, then
        // the ECS service, then the database.
        assertEquals(listOf("aws_lb.front", "aws_ecs_service.api", "aws_db_instance.main"), scene.blocks.map { it.id })
        assertEquals(listOf("The front door", "What runs", "Where the data lives", "The whole picture"), scene.steps.map { it.title })
        assertEquals("amazonecs", scene.blocks[1].logo)
    }

    @Test
    fun `run plays the evaluated run over the activity diagram`() = runBlocking {
        val scene = manager.run(WalkEvalRequest(placeOrder))
        assertEquals("It returns Order(1)", scene.steps.last().title)
        // The last step lights only the links the run took, so e1 is not among them.
        assertEquals(listOf("e0", "e2", "e3", "e4"), scene.steps.last().flows.map { it.link })
        // The third step's body ends on the call the run entered and the value that call gave
        // back.
        assertEquals("Calls Repo.findUser, which gives User(7).", scene.steps[2].body.last())
    }

    @Test
    fun `function tells the function stage by stage with its callers and callees`() = runBlocking {
        val scene = manager.function(placeOrder)
        // The stage names are a title taken from a comment, a group of calls named by its first
        // callee with "+1" for the other, and a plain name.
        assertEquals(listOf("Check the input", "Repo.findUser +1", "order"), scene.phases.map { it.name })
        // Blocks of the same kind are numbered from 1: one caller, two callees and one throw
        // around the function, then its return.
        assertEquals(listOf("fn", "caller1", "callee1", "callee2", "throw1", "returns"), scene.blocks.map { it.id })
        assertEquals("method", scene.blocks[0].kind)
    }

    @Test
    fun `functionScript gives the same reading as a script that compiles to the function's scene`() = runBlocking {
        val script = manager.functionScript(placeOrder)!!
        assertEquals("relay", script.view)
        // The script and function() must give the same step titles, so a change to one of them
        // shows up here.
        assertEquals(manager.function(placeOrder).steps.map { it.title }, script.steps.map { it.title })
    }

    @Test
    fun `tour walks the stops over the files on the map`() = runBlocking {
        val scene = manager.tour()
        // The blocks are the files the tour's stops name, in the order the stops first name them.
        assertEquals(listOf("src/web/Api.kt", "src/orders/Orders.kt", "src/orders/Repo.kt", "test/OrdersTest.kt"), scene.blocks.map { it.id })
        assertEquals("Where requests come in", scene.steps.first().title)
    }

    @Test
    fun `impact draws the change ring by ring`() = runBlocking {
        val scene = manager.impact("main", "HEAD", placeOrder)
        // One ring per call distance that holds files, then the tests, then a summary step.
        assertEquals(listOf("What changed", "One call away", "Tests that reach it", "How far it goes"), scene.steps.map { it.title })
    }

    @Test
    fun `schema draws the tables and their keys`() = runBlocking {
        val scene = manager.schema("db")
        assertEquals("2 tables and 1 links between them, in postgresql.", scene.summary)
        // The first step focuses on users and the second on orders.
        assertEquals(listOf("users", "orders"), scene.steps.first().focus + scene.steps[1].focus)
    }

    @Test
    fun `history plays the folders period by period`() = runBlocking {
        val scene = manager.history()
        // Each period shows every area seen so far, sorted by name, so the list only grows:
        // src/web, then src/orders, then test.
        assertEquals(listOf(listOf("src/web"), listOf("src/orders", "src/web"), listOf("src/orders", "src/web", "test")), scene.steps.map { it.shown })
    }

    @Test
    fun `trace folds the recording into the functions it ran`() = runBlocking {
        val scene = manager.trace("rec1")
        assertEquals(listOf("Orders.placeOrder", "Repo.findUser", "Repo.save"), scene.blocks.map { it.label })
        // Each link is labelled with the number of calls it carries.
        assertEquals(listOf("1 calls", "1 calls"), scene.links.map { it.label })
    }

    @Test
    fun `serviceSources finds the compose file and the Kubernetes manifests`() = runBlocking {
        // A compose source's id is its file path with "compose:" in front, while all the manifests
        // form a single "kubernetes" source.
        assertEquals(
            listOf("compose:deploy/compose.yaml" to listOf("deploy/compose.yaml"), "kubernetes" to listOf("k8s/app.yaml", "k8s/data.yaml")),
            manager.serviceSources().map { it.id to it.files },
        )
    }

    @Test
    fun `services draws a Compose file and a Kubernetes set`() = runBlocking {
        val compose = manager.services("compose:deploy/compose.yaml")
        assertEquals(listOf("web>db", "web>cache"), compose.links.map { "${it.from}>${it.to}" })
        val kubernetes = manager.services("kubernetes")
        assertEquals(4, kubernetes.blocks.size)
        assertEquals(
            "1 links only configure (settings read, volumes mounted): drawn, but nothing travels them.",
            kubernetes.steps.last().callout?.text,
        )
    }

    @Test
    fun `sequence draws every message of the captured flow`() = runBlocking {
        val diagram = Json.mapper.readValue(folder.resolve("sequence.json").readText(), SequenceDiagram::class.java)
        val scene = manager.sequence(diagram)
        assertEquals(listOf("Api asks Orders", "Orders asks Repo", "Repo reaches Database", "Orders answers Api", "The whole flow"), scene.steps.map { it.title })
        // The fourth step is the answer from Orders back to Api, so its single flow is drawn
        // reversed.
        assertEquals(true, scene.steps[3].flows.single().reverse)
    }

    @Test
    fun `evidence checks each link against the call graph`() = runBlocking {
        val request = Json.mapper.readValue(folder.resolve("evidence.json").readText(), EvidenceRequest::class.java)
        // The kinds come back in the order of the request's links.
        assertEquals(
            listOf(EvidenceKind.PARSED, EvidenceKind.PARSED, EvidenceKind.INFERRED, EvidenceKind.OBSERVED),
            manager.evidence(request).map { it.kind },
        )
    }

    @Test
    fun `what is missing is refused with a 404, and a history with no weeks with a 422`() {
        assertEquals(404 to "There is no Terraform root module at the folder root.", refusal { infrastructure("") })
        assertEquals(404 to "That function is not in the index.", refusal { function("nope") })
        assertEquals(404 to "That function is not in the index.", refusal { run(WalkEvalRequest("nope")) })
        assertEquals(404 to "There is no recording nope.", refusal { trace("nope") })
        assertEquals(404 to "There is no compose file or manifest set nope here.", refusal { services("nope") })
        // Overriding only timeline compiles because every other member of SceneSources has a body.
        val empty = object : SceneSources {
            override suspend fun timeline() = TimelineResponse("main", 0, emptyList())
        }
        // A branch with no weeks is refused with 422 rather than 404: the branch is there, but
        // there is nothing to play.
        val thrown = assertThrows<SceneException> { runBlocking { SceneManager(empty).history() } }
        assertEquals(422 to "This branch has no commits to play yet.", thrown.status to thrown.message)
    }
}
