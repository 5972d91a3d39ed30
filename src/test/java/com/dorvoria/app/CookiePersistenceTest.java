/*
 * Exercises CookiePersistence's flush scheduling with a queue as the executor and a counting
 * flush, so tasks run only when the test polls them.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CookiePersistenceTest {
  @Test
  public void requestsWhileAFlushIsPendingCoalesceAndOneDuringAFlushRunsOneMore() {
    Queue<Runnable> tasks = new ArrayDeque<>();
    AtomicInteger flushes = new AtomicInteger();
    CookiePersistence[] persistence = new CookiePersistence[1];
    persistence[0] = new CookiePersistence(tasks::add, () -> {
      // The first flush requests again while it is running, as a cookie change during a flush
      // would.
      if (flushes.incrementAndGet() == 1) persistence[0].request();
    });
    persistence[0].request();
    persistence[0].request();
    persistence[0].request();
    // Three requests while a flush is queued collapse into one task.
    assertEquals(1, tasks.size());
    tasks.poll().run();
    // The request made during the first flush produces a second flush within the same task,
    // leaving nothing queued.
    assertEquals(2, flushes.get());
    assertEquals(0, tasks.size());
  }

  @Test
  public void aRejectedFlushLetsTheNextRequestTryAgain() {
    Queue<Runnable> tasks = new ArrayDeque<>();
    boolean[] reject = {true};
    CookiePersistence persistence = new CookiePersistence(task -> {
      // Submission is refused as a shut-down executor would refuse it.
      if (reject[0]) throw new RejectedExecutionException();
      tasks.add(task);
    }, () -> { });
    persistence.request();
    reject[0] = false;
    persistence.request();
    // The refused request must not leave a flush marked as pending, or this second request would
    // queue nothing.
    assertEquals(1, tasks.size());
  }
}
