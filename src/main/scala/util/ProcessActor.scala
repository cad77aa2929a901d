/*
 * Runs an external command for each request and sends each output line back to the requester as
 * StdOut or StdErr, then a Finished with the exit code.
 */
package util

import java.io.File

import akka.actor.{Actor, ActorLogging}
import util.ProcessActor.{Finished, Request}

import scala.concurrent.ExecutionContextExecutor
import scala.sys.process.{Process, ProcessLogger}

object ProcessActor {
  // Splits a command line into its arguments on single spaces
  implicit def string2seq(s : String) : Seq[String] = s.split(' ')
  case class Request(workingDirectory: File, args: Seq[String])
  case class StdOut(s : String)
  case class StdErr(s : String)
  case class Finished(returnCode : Int)
}

class ProcessActor extends Actor with ActorLogging {
  implicit val c: ExecutionContextExecutor = context.dispatcher

  override def receive =  {
    case r : Request =>
      val l = ProcessLogger(
        out => sender ! ProcessActor.StdOut(out),
        err => sender ! ProcessActor.StdErr(err)
      )
      val p = Process(r.args,r.workingDirectory)
      log.debug(p.toString())
      // The ! call blocks this actor until the process exits, so sender still names the requester
      // when the logger callbacks fire.
      sender ! Finished(p ! l)
  }
}
