/*
 * Shows a contact screen without an action bar and keeps the screen on while it is open. Its
 * controls are then wired up. The back button finishes the activity. The email row copies the
 * address string to the clipboard and shows the label as a toast. The feedback button hands off to
 * Utilities.feedbackEmail.
 */
package com.lorrolin.manutdnews2

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MhContact : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call comes first.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both the support action bar and the platform action bar are hidden, each inside its own
        // guard.
        try {
            if (supportActionBar != null) supportActionBar!!.hide()
        } catch (e: NullPointerException) { e.printStackTrace() }
        try {
            if (actionBar != null) actionBar!!.hide()
        } catch (e: NullPointerException) { e.printStackTrace() }
        setContentView(R.layout.mh_contact)
        loadControls()
    }

    private fun loadControls() {
        findViewById<Button>(R.id.bTroVe).setOnClickListener { finish() }

        // The toast shows the same label text that is given to the clipboard entry.
        findViewById<LinearLayout>(R.id.email).setOnClickListener {
            val label = getString(R.string.copied_mail_label)
            Utilities.setClipboard(this, getString(R.string.mail_addr), label)
            Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnFeedback).setOnClickListener { Utilities.feedbackEmail(this) }
    }
}
