/*
 * Turns a partial Slack user reference, a name or an id, into id, name and optional email, using a
 * user list fetched once through users.list. Requests that arrive before the list are queued and
 * answered in arrival order when it lands; later ones are answered straight from the cached list.
 */
package slack

import akka.pattern.pipe
import akka.actor.{Actor, ActorLogging, ActorRef, ActorSystem, Status}

import scala.concurrent.{ExecutionContextExecutor, Future}

import SlackWebAPI._
import spray.json._

import scala.collection.mutable

object UserService {
  sealed trait UserIdentifier
  case class All(id: String, name: String, email: Option[String]) extends UserIdentifier
  sealed trait PartialUserIdentifier extends UserIdentifier
  case class UserId(id: String) extends PartialUserIdentifier
  case class UserName(name: String) extends PartialUserIdentifier
}

class UserService(implicit t: Token) extends Actor with ActorLogging {
  import UserService._
  import SlackWebProtocol._

  implicit val ctx: ExecutionContextExecutor = context.dispatcher
  implicit val sys: ActorSystem = context.system

  val users: Map[String, String] => Future[UserList] =
    createPipeline[UserList]("users.list")
  // fetch the user list once; it arrives as a UserList message
  users(Map()) pipeTo self

  def process(r: PartialUserIdentifier, l: List[User], requester: ActorRef) = {
    val result = r match {
      case UserName(name) =>
        l find (_.name == name)
      case UserId(id) =>
        l find (_.id == id)
    } match {
      case Some(u) =>
        All(u.id, u.name, u.profile.email)
      case None =>
        Status.Failure(new Exception(s"couldn't find user given evidence: $r"))
    }

    log debug s"mapped: $r -> $result"
    requester ! result
  }

  def processing(l: List[User]): Receive = {
    log.info("state -> processing")

    {
      case r: PartialUserIdentifier =>
        process(r, l, sender)
    }
  }

  def queueing: Receive = {
    log.info("state -> queueing")
    // Akka evaluates receive once at start, so every early request shares this one queue.
    val queue = mutable.Queue[(ActorRef,PartialUserIdentifier)]()

    {
      case r: PartialUserIdentifier =>
        queue enqueue (sender -> r)

      case UserList(l) =>
        queue foreach { case (requester, request) =>
          process(request, l, requester)
        }
        // Only the first list is used, since processing does not match UserList messages.
        context become processing(l)
    }
  }

  def receive = queueing
}
