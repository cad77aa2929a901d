/*
 * Runs each bot end to end against a local SlackStandIn server, pushing mentions over its
 * websocket and comparing the posts it records with those expected; a last test queries
 * UserService directly.
 */
package bots

import akka.actor.{ActorSystem, Props, Status}
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.{After, Test}
import slack.UserService
import slack.SlackWebAPI.Token
import stubs.SlackStandIn

import scala.jdk.CollectionConverters._

class BotsTest {
  implicit val system: ActorSystem = ActorSystem()
  implicit val token: Token = Token("test")
  val standIn = new SlackStandIn(0)
  // Set before Main.start, as apiBase is read per request; port 0 lets the OS pick a free port.
  System.setProperty("slack.api", s"http://localhost:${standIn.binding.localAddress.getPort}/api/")
  val probe = TestProbe()

  @After def stop(): Unit = system.terminate()

  // an empty mention, then one that is answered
  def assertPosts(echo: Boolean, expected: Set[(String, String)], chats: Chat*): Unit = {
    val bot = Main.start(system, echo)
    // Pushes made before the websocket connects would reach no client and be lost.
    probe.awaitCond(!standIn.clients.isEmpty)
    Seq("C1 U1 <@U0>", "C1 U1 <@U0>  go ") foreach standIn.push
    chats foreach (bot ! _)
    // Two mentions but one C1 reply is expected, so the empty mention must yield no post.
    probe.awaitAssert(assertEquals(expected + ("C1" -> "no, go"), standIn.posts.asScala.toSet))
    // The pause and size check catch late or duplicate posts the set comparison hides.
    Thread.sleep(500)
    assertEquals(expected.size + 1, standIn.posts.size)
  }

  @Test def echoBotAnswersMentions(): Unit = assertPosts(true, Set())

  @Test def standaloneBotAnswersMentionsAndChats(): Unit = assertPosts(false, Set("C2" -> "hi", "DU1" -> "hey"),
    Chat(Channel("nowhere"), "lost"), Chat(Channel("random"), "hi"), Chat(IM("alice"), "hey"))

  @Test def userServiceAnswersLookups(): Unit = {
    val users = system.actorOf(Props(new UserService))
    probe.send(users, UserService.UserName("alice")) // queued until the user list arrives
    probe.expectMsg(UserService.All("U1", "alice", Some("alice@example.com")))
    probe.send(users, UserService.UserId("U0"))
    probe.expectMsg(UserService.All("U0", "backend", None))
    probe.send(users, UserService.UserName("nobody"))
    probe.expectMsgType[Status.Failure]
  }
}
