/*
 * Checks that ProcessActor runs "ls" in the given directory, reporting each stdout line as StdOut,
 * an error message, then Finished(2).
 */
package util

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test
import util.ProcessActor._

import java.io.File
import java.nio.file.Files

class ProcessActorTest {
  @Test def runsACommandLineInItsDirectory(): Unit = {
    implicit val system: ActorSystem = ActorSystem()
    val dir = Files.createTempDirectory("process").toFile
    Seq("a", "b") foreach (new File(dir, _).createNewFile())
    val probe = TestProbe()
    probe.send(system.actorOf(Props[ProcessActor]()), Request(dir, "ls a b missing"))
    // Split by type, not order, since stdout and stderr lines may interleave.
    val (out, err) = probe.receiveN(3).partition(_.isInstanceOf[StdOut])
    assertEquals(Seq(StdOut("a"), StdOut("b")), out)
    assertTrue(err.head.toString contains "missing")
    probe.expectMsg(Finished(2))
    system.terminate()
  }
}
