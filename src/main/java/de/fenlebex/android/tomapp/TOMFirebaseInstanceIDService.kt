/*
 * Turns each incoming push message into a notification that reopens MainActivity, carrying the
 * message's "procedure" data as a deep-link extra. onMessageReceived fetches the notification
 * manager, creates the channel on API 26+, builds a PendingIntent with a fresh request code and
 * posts the notification under another fresh id. NotificationID supplies both numbers from one
 * counter shared by all messages in the process.
 */
package de.fenlebex.android.tomapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger

/**
 * Used both for the channel created in setupChannels and for every notification built here.
 */
const val ADMIN_CHANNEL_ID = "1"

class TOMFirebaseInstanceIDService : FirebaseMessagingService() {

    /**
     * Each read of id increments the counter, so one message consumes two values, for example
     * request code 1 and notification id 2, then 3 and 4. The counter restarts at 0 in a new
     * process.
     */
    object NotificationID {
        private val counter = AtomicInteger(0)
        val id: Int
            get() = counter.incrementAndGet()
    }

    private var notificationManager: NotificationManager? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i("onMessageReceived", remoteMessage.toString())

        // Looked up again for every message; setupChannels relies on it being set first.
        notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not duplicate it, so calling this per
            // message is harmless.
            setupChannels()
        }

        //Get procedure to open via pending intent
        val remoteMessageData: String? =
            remoteMessage.data["procedure"]
        // CLEAR_TOP with SINGLE_TOP delivers the intent to a running MainActivity through
        // onNewIntent instead of stacking a new instance.
        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        resultIntent.action = Intent.ACTION_VIEW
        resultIntent.data = Uri.parse("tomapp://deeplinkProcedure")
        // The extra is null when the message has no procedure key; MainActivity then sends the
        // text "null" to the page.
        resultIntent.putExtra("procedure", remoteMessageData)
        Log.i("onMessageReceived", "remoteMessage $remoteMessageData")
        //Create PendingIntent
        val resultPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                this, NotificationID.id, resultIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Build the notification
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_stat_tom)
        // The cast holds only if ic_stat_tom resolves to a bitmap image; other drawable types
        // throw ClassCastException.
        val bitmap = (drawable as BitmapDrawable).bitmap
        val notificationBuilder = NotificationCompat.Builder(
            this, ADMIN_CHANNEL_ID
        )
            .setSmallIcon(getNotificationIcon()) //a resource for your custom small icon
            .setLargeIcon(bitmap)
            .setContentTitle(remoteMessage.notification?.title) //the "title" value you sent in your notification
            .setContentText(remoteMessage.notification?.body) //ditto
            .setAutoCancel(true) //dismisses the notification on click
            .setSound(defaultSoundUri)
            .setGroup(remoteMessage.data["group"])
            .setContentIntent(resultPendingIntent)

        // Each message gets a new id, so notifications never replace one another. The distinct
        // request codes above keep each PendingIntent's own procedure extra, which
        // FLAG_UPDATE_CURRENT would otherwise overwrite.
        notificationManager?.notify(NotificationID.id, notificationBuilder.build())
    }

    private fun setupChannels() {
        val adminChannelName: CharSequence = getString(R.string.notifications_channel_name)
        val adminChannelDescription = getString(R.string.notifications_channel_description)
        val adminChannel =
            NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_LOW)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        notificationManager?.let{
            it.createNotificationChannel(adminChannel)
        }
    }

    private fun getNotificationIcon(): Int {
        // Same resource as the large icon built from ic_stat_tom above.
        return R.drawable.ic_stat_tom
    }
}
