// The README example: builds SceneManager over a folder with the FolderSources stand-in and prints,
// as JSON, what the job named on the command line gives.
package com.altatix.example

import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.scene.SceneException
import com.altatix.scene.SceneManager
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.stubs.FolderSources
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * This text is printed to stderr on every argument error, before exiting with status 2.
 */
private const val USAGE = """usage: FOLDER JOB [ARGS]; the jobs: infrastructure ROOT, run SYMBOL, function SYMBOL,
function-script SYMBOL, tour, impact BASE HEAD SYMBOL, schema ROOT, history, trace ID, service-sources,
services ID, sequence FILE, evidence FILE"""

fun main(args: Array<String>) {
    // A folder and a job name are the minimum; anything less prints usage and exits 2.
    if (args.size < 2) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val folder = Path.of(args[0])
    val manager = SceneManager(FolderSources(folder))
    // job holds only the job's own arguments, the ones after the folder and the job name.
    val job = args.drop(2)
    // arg(at) returns the job argument at that position or prints usage and exits 2; exitProcess
    // returns Nothing, so the result is still a String, and "impact BASE HEAD" without SYMBOL
    // stops at arg(2).
    fun arg(at: Int) = job.getOrElse(at) { System.err.println(USAGE); exitProcess(2) }
    try {
        // runBlocking waits on this thread for the job's result so main can print it.
        val result: Any? = runBlocking {
            // Only infrastructure and schema accept a missing argument, getting an empty string;
            // sequence and evidence read a JSON file into their request type with the shared
            // mapper.
            when (args[1]) {
                "infrastructure" -> manager.infrastructure(job.getOrElse(0) { "" })
                "run" -> manager.run(WalkEvalRequest(arg(0)))
                "function" -> manager.function(arg(0))
                "function-script" -> manager.functionScript(arg(0))
                "tour" -> manager.tour()
                "impact" -> manager.impact(arg(0), arg(1), arg(2))
                "schema" -> manager.schema(job.getOrElse(0) { "" })
                "history" -> manager.history()
                "trace" -> manager.trace(arg(0))
                "service-sources" -> manager.serviceSources()
                "services" -> manager.services(arg(0))
                "sequence" -> manager.sequence(Json.mapper.readValue(Path.of(arg(0)).readText(), SequenceDiagram::class.java))
                "evidence" -> manager.evidence(Json.mapper.readValue(Path.of(arg(0)).readText(), EvidenceRequest::class.java))
                else -> { System.err.println(USAGE); exitProcess(2) }
            }
        }
        // The result is written to stdout as indented JSON.
        println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
    } catch (e: SceneException) {
        // Only SceneException is caught: it prints its status and message and exits 1, while any
        // other exception propagates.
        System.err.println("${e.status}: ${e.message}")
        exitProcess(1)
    }
}
