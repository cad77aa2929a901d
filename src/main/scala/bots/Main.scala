/*
 * Creates the bot, an EchoBot with its own SlackChatActor in echo mode or a StandaloneBot
 * otherwise, and subscribes it to RTMSelf and MessageReceived events. main needs SLACK_TOKEN set
 * and, outside echo mode, forwards stdin lines to the bot.
 */
package bots

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.util.Timeout
import slack.SlackChatActor
import slack.SlackWebAPI.Token
import slack.SlackWebProtocol.RTMSelf

import scala.concurrent.duration._

object Main {
  implicit val timeout: Timeout = Timeout(5.seconds)

  def start(system: ActorSystem, echo: Boolean)(implicit t: Token): ActorRef = {
    val bot =
      if (echo) system.actorOf(Props(new EchoBot(system.actorOf(Props(new SlackChatActor())))))
      else system.actorOf(Props(new StandaloneBot))
    system.eventStream.subscribe(bot, classOf[RTMSelf])
    system.eventStream.subscribe(bot, classOf[SlackChatActor.MessageReceived])
    bot
  }

  def main(args: Array[String]): Unit = {
    implicit val token: Token = Token(sys.env("SLACK_TOKEN"))
    val echo = args.headOption contains "echo"
    val bot = start(ActorSystem("bots"), echo)
    if (!echo) io.Source.stdin.getLines() foreach {
      // The name ends at the first space, so "@bob hi there" sends "hi there".
      case s"@$username $text" => bot ! Chat(IM(username), text)
      case s"#$channel $text" => bot ! Chat(Channel(channel), text)
      case _ =>
    }
  }
}
