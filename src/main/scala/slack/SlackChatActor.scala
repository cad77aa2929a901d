/*
 * Opens Slack's RTM websocket once, when the actor is constructed, and turns its JSON frames into
 * MessageReceived events; SendMessage posts text through chat.postMessage. Nothing retries if
 * rtm.connect fails, and nothing subscribes here, so listeners must register for RTMSelf and
 * MessageReceived themselves.
 */
package slack

import akka.actor.{Actor, ActorSystem}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws._
import akka.stream.scaladsl._
import spray.json._

import scala.concurrent.ExecutionContextExecutor

import SlackWebAPI._

object SlackChatActor {
  // the text after a mention, as Slack writes it: "<@U0>  go " gives "  go "
  def mentionPattern(userId: String) = s"<@$userId>(.*)".r

  case class MessageReceived(channel: ChannelService.ChannelIdentifier, user: UserService.UserIdentifier, message: String, ts: Option[String])
  case class SendMessage(channelId: String, message: String)
}

class SlackChatActor(implicit t: Token) extends Actor {
  import SlackChatActor._
  import SlackWebProtocol._

  implicit val ctx: ExecutionContextExecutor = context.dispatcher
  implicit val sys: ActorSystem = context.system

  val post = createPipeline[JsValue]("chat.postMessage")

  // RTMSelf and message events go to the event stream
  createPipeline[RTMConnected]("rtm.connect").apply(Map()) foreach { c =>
    sys.eventStream publish c.self
    Http().singleWebSocketRequest(WebSocketRequest(c.url), Flow.fromSinkAndSource(Sink.foreach[Message] {
      // Text frames may arrive in pieces, so they are joined before parsing.
      case m: TextMessage => m.textStream.runFold("")(_ + _) foreach {
        // getFields skips absent fields, so an event lacking any of the five, such as one without
        // user, fails the match and is dropped.
        _.parseJson.asJsObject.getFields("type", "channel", "user", "text", "ts") match {
          case Seq(JsString("message"), JsString(channel), JsString(user), JsString(text), JsString(ts)) =>
            sys.eventStream publish MessageReceived(ChannelService.ChannelId(channel), UserService.UserId(user), text, Some(ts))
          case _ =>
        }
      }
      case _ =>
    }, Source.maybe[Message]))
  }

  def receive = {
    case SendMessage(channelId, message) =>
      post(Map("channel" -> channelId, "text" -> message))
  }
}
