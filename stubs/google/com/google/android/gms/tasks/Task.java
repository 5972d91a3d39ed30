/*
 * Stand-in for Google Play services' tasks, which come only with Play services. Only the members
 * this app calls.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** The result of an asynchronous call; listeners run on the main thread. */
public final class Task<T> {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final T result;

  private Task(T result) {
    this.result = result;
  }

  public static <T> Task<T> completed(T result) {
    return new Task<>(result);
  }

  public boolean isSuccessful() {
    return true;
  }

  public T getResult() {
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    MAIN.post(() -> listener.onComplete(this));
    return this;
  }
}
