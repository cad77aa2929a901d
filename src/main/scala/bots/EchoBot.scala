/*
 * Two Slack bot actors start disconnected and switch to a connected behaviour once an RTMSelf
 * message supplies their own user id. When connected, they answer channel messages that mention
 * them with "no, " plus the trimmed mention text. EchoBot sends its replies to the actor it was
 * given. StandaloneBot creates its own chat, IM, channel and user actors as children and turns
 * Chat requests into SendMessage calls by asking those services for ids. Its lookups run as ask
 * futures whose results are piped to the chat actor or back to itself.
 */
package bots

import akka.actor.Actor
import akka.actor.ActorLogging
import akka.actor.ActorRef
import akka.actor.Props
import akka.pattern._
import akka.util.Timeout
import scala.concurrent.ExecutionContextExecutor
import slack.{ChannelService, IMService, SlackChatActor, UserService}
import slack.SlackWebAPI.Token
import slack.SlackWebProtocol.RTMSelf

class EchoBot(target: ActorRef)(implicit t: Token, to: Timeout) extends Actor with ActorLogging {

    def connected(myUserId: String, myUserName: String): Receive = {
        log.info("state -> connected")
        // Mention is used as an extractor in the patterns below, binding the text the pattern
        // built from this bot's user id captures.
        val Mention = SlackChatActor.mentionPattern(myUserId)
        {
            // reply when mentioned in a channel
            case SlackChatActor.MessageReceived(ChannelService.ChannelId(channelId), user, Mention(message), ts) if !message.trim.isEmpty =>
                // The guard skips mentions that are only whitespace; a mention leaving "  hi "
                // replies "no, hi".
                target ! SlackChatActor.SendMessage(channelId, s"no, ${message.trim}")
        }
    }

    def receive: Receive = {
        log.info("state -> disconnected")
        {
            // Until RTMSelf arrives every other message is unhandled; become replaces this
            // behaviour, so a later RTMSelf no longer matches.
            case RTMSelf(myUserId, myUserName, _) =>
                context become connected(myUserId, myUserName)
        }
    }
}

case class Chat(t: ChatType, message: String)

sealed trait ChatType
case class IM(username: String) extends ChatType
case class Channel(name:String) extends ChatType


class StandaloneBot(implicit t: Token, to: Timeout) extends Actor with ActorLogging {
    /**
     * The dispatcher runs the map, flatMap and pipeTo steps of the ask futures below.
     */
    implicit private[this] val ec: ExecutionContextExecutor = context.system.dispatcher

    private[this] val slack = context.actorOf(Props(new SlackChatActor()), "slack")
    private[this] val ims = context.actorOf(Props(new IMService), "ims")
    private[this] val channels = context.actorOf(Props(new ChannelService), "channels")
    private[this] val users = context.actorOf(Props(new UserService), "users")

    def connected(myUserId: String, myUserName: String): Receive = {
        log.info("state -> connected")
        val Mention = SlackChatActor.mentionPattern(myUserId)
        {
            // Two lookups in sequence: user name to user record, then user id to an opened IM
            // channel; a failed mapTo or ask timeout reaches slack as a Status.Failure.
            case Chat(IM(username), message) =>
                (users ? UserService.UserName(username))
                .mapTo[UserService.All]
                .flatMap{ user =>
                    (ims ? IMService.OpenIM(user.id))
                    .mapTo[IMService.IMOpened]
                }
                .map{ opened =>
                    SlackChatActor.SendMessage(opened.channelId, message)
                } pipeTo(slack)

            case Chat(Channel(channelName), message) =>
                (channels ? ChannelService.ChannelName(channelName))
                .mapTo[ChannelService.All]
                .map{ channel =>
                    SlackChatActor.SendMessage(channel.id, message)
                } pipeTo(slack)

            // This case comes before the UserId case, so a non-blank mention in a channel gets a
            // reply rather than a name lookup.
            case SlackChatActor.MessageReceived(ChannelService.ChannelId(channelId), user, Mention(message), ts) if !message.trim.isEmpty =>
                slack ! SlackChatActor.SendMessage(channelId, s"no, ${message.trim}")

            case SlackChatActor.MessageReceived(channel, UserService.UserId(userId), message, _) =>
                (users ? UserService.UserId(userId))
                .mapTo[UserService.All]
                .map {
                    // The message is re-sent to this actor with the user given as a UserName and
                    // the timestamp dropped to None.
                    user => SlackChatActor.MessageReceived(channel, UserService.UserName(user.name), message, None)
                } pipeTo(self)
        }
    }

    def receive: Receive = {
        log.info("state -> disconnected")
        {
            case RTMSelf(myUserId, myUserName, _) =>
                context become connected(myUserId, myUserName)
        }
    }
}
