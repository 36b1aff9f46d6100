package com.cynenix.rider

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The plain screen of a destination activity: a button for each action. */
fun Activity.showActions(actions: Map<String, () -> Unit>) {
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        actions.forEach { (title, action) -> addView(Button(context).apply { text = title; setOnClickListener { action() } }) }
    })
}

/** Runs the call off the main thread, then finishes with RESULT_OK and result; a failure is shown and the screen stays. */
fun Activity.finishAfter(call: Single<*>, result: Intent? = null) {
    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        { setResult(Activity.RESULT_OK, result); finish() },
        { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    )
}

fun formatCents(cents: Int) = "$%d.%02d".format(cents / 100, cents % 100)
