// A stand-in for Slack's Web API and RTM websocket on localhost, serving stubs/workspace.json.
package stubs

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.ws._
import akka.http.scaladsl.server.Directives._
import akka.stream.OverflowStrategy
import akka.stream.scaladsl._
import spray.json._
import spray.json.DefaultJsonProtocol._

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Await
import scala.concurrent.duration._

class SlackStandIn(port: Int)(implicit system: ActorSystem) {
  val workspace = io.Source.fromFile("stubs/workspace.json").mkString.parseJson.asJsObject.fields
  val userIds = workspace("users").convertTo[List[JsObject]].map(_.fields("id"))
  val posts = new ConcurrentLinkedQueue[(String, String)]()
  val clients = new ConcurrentLinkedQueue[SourceQueueWithComplete[Message]]()

  def ok(fields: (String, JsValue)*) = JsObject(("ok" -> JsTrue) +: fields: _*)

  /**
   * Unknown methods fail this match with an HTTP 500, where Slack answers ok false with
   * unknown_method; the token is never checked, though Slack rejects a bad one with invalid_auth.
   */
  def api(method: String, p: Map[String, String]): JsObject = method match {
    case "users.list" => ok("members" -> workspace("users"))
    case "conversations.list" => ok("channels" -> workspace("channels"))
    case "conversations.open" => p.get("users").filter(u => userIds contains JsString(u)) match {
      case Some(u) => ok("channel" -> JsObject("id" -> JsString("D" + u)))
      case None => JsObject("ok" -> JsFalse, "error" -> JsString("user_not_found"))
    }
    case "rtm.connect" => ok("url" -> JsString(s"ws://localhost:${binding.localAddress.getPort}/rtm"), "self" -> workspace("self"))
    case "chat.postMessage" =>
      posts add (p("channel") -> p("text"))
      println(s"${p("channel")} ${p("text")}")
      // Slack's reply also carries channel and ts; this one has only ok.
      ok()
  }

  val route = concat(
    path("api" / Segment) { method =>
      parameterMap { p =>
        complete(HttpEntity(ContentTypes.`application/json`, api(method, p).compactPrint))
      }
    },
    path("rtm") {
      handleWebSocketMessages(Flow.fromSinkAndSourceMat(Sink.ignore,
        Source.queue[Message](64, OverflowStrategy.dropHead))((_, q) => clients add q))
    })

  val binding = Await.result(Http().newServerAt("localhost", port).bind(route), 10.seconds)

  // a line "CHANNEL USER text" goes to every websocket as a message event
  def push(line: String): Unit = line.split(" ", 3) match {
    case Array(channel, user, text) =>
      val event = Map("type" -> "message", "channel" -> channel, "user" -> user, "text" -> text,
        "ts" -> (System.currentTimeMillis / 1000.0).toString)
      clients forEach (_ offer TextMessage(event.toJson.compactPrint))
    case _ =>
  }
}

object SlackStandIn {
  def main(args: Array[String]): Unit = {
    val standIn = new SlackStandIn(8090)(ActorSystem("slack"))
    println("Slack stand-in: http://localhost:8090/api/")
    io.Source.stdin.getLines() foreach standIn.push
  }
}
