/*
 * Flushes CookieManager through one shared instance, created lazily under a class lock with a
 * single named worker thread. request sets a pending flag and schedules drain only when no drain
 * is running. drain keeps flushing until it finds no new request from the last pass.
 */
package com.dorvoria.app;

import android.webkit.CookieManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs CookieManager flushes on a single background thread and coalesces
 * requests made while a flush is pending into one trailing flush.
 */
final class CookiePersistence {
  private static CookiePersistence shared;

  private final Executor executor;
  private final Runnable flush;
  /**
   * requested and running are guarded by this. running stays true from scheduling until drain
   * finds nothing pending.
   */
  private boolean requested;
  private boolean running;

  CookiePersistence(Executor executor, Runnable flush) {
    this.executor = executor;
    this.flush = flush;
  }

  static void request(CookieManager manager) {
    CookiePersistence instance;
    synchronized (CookiePersistence.class) {
      if (shared == null) {
        shared = new CookiePersistence(Executors.newSingleThreadExecutor(task ->
            new Thread(task, "TKJ-cookie-persist")), manager::flush);
      }
      instance = shared;
    }
    instance.request();
  }

  /**
   * If execute throws, running is reset so a later request can schedule again. requested stays
   * true and is flushed on that later pass.
   */
  void request() {
    synchronized (this) {
      requested = true;
      if (running) return;
      running = true;
    }
    try {
      executor.execute(this::drain);
    } catch (RuntimeException ignored) {
      synchronized (this) { running = false; }
    }
  }

  /**
   * requested is cleared before each flush, so a request made during a flush forces one more pass.
   * Flush exceptions are swallowed so the loop always reaches the point where it resets running.
   */
  private void drain() {
    for (;;) {
      synchronized (this) {
        if (!requested) {
          running = false;
          return;
        }
        requested = false;
      }
      try { flush.run(); } catch (RuntimeException ignored) { }
    }
  }
}
