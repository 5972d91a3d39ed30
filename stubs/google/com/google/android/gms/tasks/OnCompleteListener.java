/*
 * Stand-in for Google Play services' tasks, which come only with Play services. Only the members
 * this app calls.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
