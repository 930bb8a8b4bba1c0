/*
 * Helpers for Robolectric tests that drive the main looper by hand. waitUntil polls for work
 * handed back from worker threads, and idleFor advances looper time. touch sends synthetic
 * MotionEvents to a view. answerPermissions acts as the system permission dialog: it answers every
 * requested name alike, then idles one second so the activity's callback runs.
 */
package com.belronia.readytext

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Runs the main looper until [done] holds, for work that a background thread hands back. */
fun waitUntil(done: () -> Boolean) {
    // The limit is 20 s of wall-clock time; if done() is still false at the final check, the
    // assert fails with "timed out".
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets the background thread make progress between idles.
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** Lets [seconds] of the main looper's time pass, running what falls due. */
fun idleFor(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** Delivers one touch event at screen position ([x], [y]) to [view]. */
fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
}

/** Answers the permission dialog that [activity] opened, as the user would, and returns what it asked. */
fun answerPermissions(activity: Activity, grant: Boolean): List<String> {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // Granting before the result is delivered means permission checks already pass when the
    // activity's callback runs; on denial, existing grants are left as they are.
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    idleFor(1)
    return names.toList()
}
