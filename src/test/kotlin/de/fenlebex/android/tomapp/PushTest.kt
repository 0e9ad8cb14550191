/*
 * A Robolectric test for push handling. A Firebase message with notification fields plus procedure
 * and group data is handed to the messaging service. The service is expected to post a
 * notification on channel "1" that opens MainActivity with the procedure. Sending two messages
 * checks that each gets its own notification rather than replacing the previous one.
 */
package de.fenlebex.android.tomapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** A message as Firebase delivers it: notification fields and data. */
    private fun message(title: String, procedure: String): RemoteMessage {
        // The notification fields use Firebase's bundle keys, while "procedure" and "group" are
        // plain data entries.
        val bundle = Bundle()
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", title)
        bundle.putString("gcm.n.body", "Tap to open")
        bundle.putString("procedure", procedure)
        bundle.putString("group", "orders")
        return RemoteMessage(bundle)
    }

    @Test
    fun pushMessageShowsANotificationThatOpensTheProcedure() {
        // The app is started first so that the application and its startup work exist before the
        // service is created.
        val app = startApp().get().application
        val service = Robolectric.buildService(TOMFirebaseInstanceIDService::class.java).create().get()
        service.onMessageReceived(message("Order 7 shipped", "order/7"))
        service.onMessageReceived(message("Order 8 shipped", "order/8"))

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is expected to be created with the name and description from the app's
        // string resources.
        val channel = notificationManager.getNotificationChannel("1")
        assertEquals(app.getString(R.string.notifications_channel_name), channel.name)
        assertEquals(app.getString(R.string.notifications_channel_description), channel.description)
        val notifications = shadowOf(notificationManager).allNotifications
        // Each message must produce its own notification, and the first one checked belongs to
        // "Order 7 shipped".
        assertEquals(2, notifications.size)
        val notification = notifications.first()
        assertEquals("1", notification.channelId)
        assertEquals("Order 7 shipped", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to open", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("orders", notification.group)
        assertEquals(R.drawable.ic_stat_tom, notification.smallIcon.resId)
        // The pending intent's saved intent names MainActivity and carries the procedure, the same
        // extra a deep link at start uses.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("order/7", tap.getStringExtra("procedure"))
    }
}
