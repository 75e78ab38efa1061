/*
 * Bridges PackageInstaller status broadcasts to a single callback held in the companion object.
 * onReceive reads the status, defaulting to failure when the extra is missing. It then either
 * launches the installer's confirmation activity or passes the status and message to the callback.
 */
package com.valsatix.atlan_files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the outcome of an install session committed by installSplitApks and hands its status and
 * message to the listener that MainActivity sets. When the installer needs the user's confirmation,
 * its confirmation screen is started instead; the final status arrives later in another broadcast.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // FLAG_ACTIVITY_NEW_TASK is added because a receiver's context is not an activity.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        listener?.invoke(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }

    companion object {
        /**
         * Volatile, so a listener set on one thread is seen by onReceive on another. Setting it
         * again replaces the previous listener.
         */
        @Volatile
        private var listener: ((Int, String?) -> Unit)? = null

        fun setListener(listener: (status: Int, message: String?) -> Unit) {
            this.listener = listener
        }
    }
}
