/*
 * Bridges Scala Option, List and Try for Java callers, and parses JSON text into
 * GenerateStatefulPuRequest using json4s with default formats.
 */
package com.mileren.manager.rest.util

import com.mileren.manager.rest.model.GenerateStatefulPuRequest
import org.json4s.{DefaultFormats, Formats}

import scala.util.{Failure, Success, Try}

object JavaScalaUtil {

  def getSomeOptionNone(): Option[String] = None

  def getSomeOptionString(): Option[String] = Some("hello")

  def getOrElse[A](option: Option[A], defaultValue: A): A = option.getOrElse(defaultValue)

  /**
   * getOrElse(null) widens the result type, and the cast restores A, so None yields null.
   */
  def getOrNull[A](option: Option[A]): A = option.getOrElse(null).asInstanceOf[A]

  def toList[A](list: List[A]): java.util.List[A] = {
    scala.collection.JavaConversions.seqAsJavaList(list)
  }

  // Formats used when extracting objects from parsed JSON
  implicit val formats: Formats = DefaultFormats

  def fromJsonGenerateStatefulPuRequest[T](str: String): GenerateStatefulPuRequest = {
    import org.json4s.jackson.JsonMethods._
    // Throws if the text is not valid JSON or cannot be mapped onto the request's fields.
    parse(str).extract[GenerateStatefulPuRequest]
  }

  /**
   * Unwraps a Success or rethrows the captured exception unchanged.
   */
  def getOrThrow[U](tryVar: Try[U]): U = {
    tryVar match {
      case Success(s) => s
      case Failure(e) => throw e
    }
  }
}
