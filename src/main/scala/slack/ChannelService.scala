/*
 * Actors that answer Slack lookups by calling the Web API and piping the decoded reply back to the
 * asker: ChannelService finds a channel's id by its name, and IMService opens a conversation with
 * a user. A failed request or an undecodable reply reaches the sender as Status.Failure.
 */
package slack

import akka.pattern.pipe
import akka.actor.{Actor, ActorSystem, Status}

import scala.concurrent.ExecutionContextExecutor

import SlackWebAPI._

object ChannelService {
  sealed trait ChannelIdentifier
  case class All(id: String, name: String) extends ChannelIdentifier
  case class ChannelId(id: String) extends ChannelIdentifier
  case class ChannelName(name: String) extends ChannelIdentifier
}

class ChannelService(implicit t: Token) extends Actor {
  import ChannelService._
  import SlackWebProtocol._

  implicit val ctx: ExecutionContextExecutor = context.dispatcher
  implicit val sys: ActorSystem = context.system

  val channels = createPipeline[ConversationList]("conversations.list")

  def receive = {
    case r @ ChannelName(name) =>
      channels(Map()).map { l =>
        // name is an Option, so contains means equality here; unnamed conversations never match,
        // and the first match in the list wins.
        l.channels find (_.name contains name) match {
          case Some(c) => All(c.id, name)
          case None => Status.Failure(new Exception(s"couldn't find channel given evidence: $r"))
        }
      } pipeTo sender
  }
}

object IMService {
  case class OpenIM(userId: String)
  case class IMOpened(channelId: String)
}

class IMService(implicit t: Token) extends Actor {
  import IMService._
  import SlackWebProtocol._

  implicit val ctx: ExecutionContextExecutor = context.dispatcher
  implicit val sys: ActorSystem = context.system

  val open = createPipeline[ConversationOpened]("conversations.open")

  def receive = {
    case OpenIM(userId) =>
      open(Map("users" -> userId)) map (o => IMOpened(o.channel.id)) pipeTo sender
  }
}
