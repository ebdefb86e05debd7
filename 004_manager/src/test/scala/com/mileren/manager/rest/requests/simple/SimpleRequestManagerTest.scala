/*
 * Tests SimpleRequestManager with a request whose completion each test controls. As the tests
 * expect, the first constructor argument caps the number of running requests and the second caps
 * how many completed ones are kept. Ids count up from 1, and closing the manager fails the
 * requests that are still running.
 */
package com.mileren.manager.rest.requests.simple

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.service.UnableToSubmitRequestException
import org.junit.Assert._
import org.junit.Test

import scala.util.Failure

class SimpleRequestManagerTest {

  /** A request that completes, with the status URL /requests/<id>, once `done` is set. */
  class TestRequest extends RequestWrapper(RequestInfo("admin", "127.0.0.1", "2026-12-14 10:00:00", "http://localhost:8090/v2")) {
    @volatile var done = false
    var closed = false

    override def start(): Unit = description = "test request"

    /**
     * The status URL is built from the id that the manager assigned on submit.
     */
    override def tryComplete(): Unit = if (done) setCompleted(url = s"/requests/$id")

    override def close(): Unit = closed = true
  }

  @Test
  def completionGivesTheStatusAndStatusUrlAndClosesTheRequest(): Unit = {
    val manager = SimpleRequestManager(10, 10)
    val request = new TestRequest
    val id = manager.submit(request).get
    assertEquals("1", id)
    assertEquals("running", manager.get(id).get.status)
    assertFalse(request.isCompleted)
    // The status is expected to read successful through get right after done is set, with no
    // waiting in between.
    request.done = true
    assertEquals("successful", manager.get(id).get.status)
    assertEquals(Some("/requests/1"), request.statusUrl)
    assertTrue(request.completedAt.isDefined)
    assertTrue(request.closed)
  }

  @Test
  def runningRequestsAreLimitedUntilOneCompletes(): Unit = {
    val manager = SimpleRequestManager(2, 10)
    val first = new TestRequest
    manager.submit(first)
    manager.submit(new TestRequest)
    // The third submit is refused while two requests run.
    manager.submit(new TestRequest) match {
      case Failure(e: UnableToSubmitRequestException) => assertEquals("Too many running requests (max=2)", e.getMessage)
      case other => fail(other.toString)
    }
    first.done = true
    // The refused submit took no id, so the next accepted request gets 3.
    assertEquals("3", manager.submit(new TestRequest).get)
  }

  @Test
  def theFirstCompletionWinsAndAFailedStartIsRecorded(): Unit = {
    val manager = SimpleRequestManager(10, 10)
    val request = new TestRequest
    manager.submit(request)
    request.setCompleted(new IllegalStateException("boom"))
    // The first completion already won, so this url is ignored and statusUrl stays None.
    request.setCompleted(url = "/other")
    assertEquals("failed", request.status)
    assertEquals("boom", request.error.get.getMessage)
    assertEquals(None, request.statusUrl)

    // A start that throws still gets an id, and the request is recorded as failed with that error.
    val failing = new TestRequest {
      override def start(): Unit = throw new IllegalArgumentException("cannot start")
    }
    val id = manager.submit(failing).get
    assertEquals("failed", manager.get(id).get.status)
    assertEquals("cannot start", failing.error.get.getMessage)
  }

  @Test
  def onlyTheLastCompletedRequestsAreKept(): Unit = {
    val manager = SimpleRequestManager(10, 2)
    val requests = (1 to 3).map(_ => new TestRequest)
    // Calling get after done lets each completion register before the next submit, so with a cap
    // of 2 request 1 is dropped.
    requests.foreach { r => manager.submit(r); r.done = true; manager.get(r.id) }
    assertEquals(None, manager.get("1"))
    assertEquals(List("2", "3"), manager.getRequests.map(_.id).toList)
    assertTrue(manager.delete("2"))
    assertFalse(manager.delete("2"))
  }

  @Test
  def closingFailsTheRunningRequestsAndRefusesNewOnes(): Unit = {
    val manager = SimpleRequestManager(10, 10)
    val request = new TestRequest
    manager.submit(request)
    // Closing the manager fails the running request with an InterruptedException.
    manager.close()
    assertEquals("failed", request.status)
    assertTrue(request.error.get.isInstanceOf[InterruptedException])
    assertTrue(manager.submit(new TestRequest).isFailure)
  }
}
