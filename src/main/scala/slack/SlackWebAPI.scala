/*
 * Shared Web API plumbing: createPipeline turns a method name into a function that issues one GET
 * per call with the token added, reads the body as text and decodes it with the JsonReader in
 * implicit scope. The protocol object supplies those readers.
 */
package slack

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, Uri}
import akka.http.scaladsl.unmarshalling.Unmarshal
import spray.json._

import scala.concurrent.{ExecutionContext, Future}

object SlackWebAPI {
  case class Token(token: String)

  // a setting, so that runs and tests can use a stand-in
  def apiBase: String = sys.props.getOrElse("slack.api", "https://slack.com/api/")

  def createPipeline[T](method: String)(implicit t: Token, system: ActorSystem, ec: ExecutionContext, reader: JsonReader[T]): Map[String, String] => Future[T] =
    params =>
      // The token is added last, so it replaces any params entry named token.
      Http().singleRequest(HttpRequest(uri = Uri(apiBase + method).withQuery(Uri.Query(params + ("token" -> t.token)))))
        .flatMap(r => Unmarshal(r.entity).to[String])
        .map(_.parseJson.convertTo[T])
}

object SlackWebProtocol extends DefaultJsonProtocol {
  case class Profile(email: Option[String])
  case class User(id: String, name: String, profile: Profile)
  case class UserList(members: List[User])
  case class RTMSelf(id: String, name: String, created: Option[Long])
  case class RTMConnected(url: String, self: RTMSelf)
  case class Conversation(id: String, name: Option[String])
  case class ConversationList(channels: List[Conversation])
  case class ConversationOpened(channel: Conversation)

  implicit val profileFormat: RootJsonFormat[Profile] = jsonFormat1(Profile.apply)
  implicit val userFormat: RootJsonFormat[User] = jsonFormat3(User.apply)
  implicit val userListFormat: RootJsonFormat[UserList] = jsonFormat1(UserList.apply)
  implicit val rtmSelfFormat: RootJsonFormat[RTMSelf] = jsonFormat3(RTMSelf.apply)
  implicit val rtmConnectedFormat: RootJsonFormat[RTMConnected] = jsonFormat2(RTMConnected.apply)
  implicit val conversationFormat: RootJsonFormat[Conversation] = jsonFormat2(Conversation.apply)
  implicit val conversationListFormat: RootJsonFormat[ConversationList] = jsonFormat1(ConversationList.apply)
  implicit val conversationOpenedFormat: RootJsonFormat[ConversationOpened] = jsonFormat1(ConversationOpened.apply)
}
