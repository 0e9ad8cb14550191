/*
 * Robolectric tests for the scan screen that the page's JavaScript interface opens. A page call
 * starts CaptureActivity for a result, and the test builds that activity from the very intent the
 * app sent. It then feeds the activity a barcode result or an NFC tag and hands the result back to
 * MainActivity, checking the exact JavaScript sent to the page. The fragment in R.id.container
 * tells which mode is showing: the front card for barcodes and the back card for NFC. The menu
 * test checks that the toolbar icons and the torch state follow each flip of the card.
 */
package de.fenlebex.android.tomapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.google.zxing.client.android.Intents
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    /** The page asks for a scan; the scan screen starts from the intent that the app sent for it. */
    private fun scan(main: MainActivity, method: String, identifier: String): Pair<Intent, CaptureActivity> {
        // The page call must start an activity for a result, and the shadow records it so it can
        // be read next. If nothing was started, reading .intent fails the test.
        main.android(method, identifier)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, intent.component!!.className)
        // Building the activity from that same intent keeps the extras the app set, such as
        // scanType, so the scan screen chooses its card as it would on a device.
        return intent to Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()
    }

    /**
     * Whichever card fragment currently fills the container.
     */
    private val CaptureActivity.card
        get() = supportFragmentManager.findFragmentById(R.id.container)

    /** A tag as the NFC service hands it to reader mode; without a message it is taken away before it is read. */
    private fun ndefTag(message: NdefMessage?): Tag {
        // The fake service answers only the calls Ndef makes while reading. Connect returns 0 for
        // success, and presence follows whether a message exists, so a null message makes the tag
        // look removed before it is read.
        val service = object : INfcTag.Default() {
            override fun connect(nativeHandle: Int, technology: Int) = 0
            override fun isPresent(nativeHandle: Int) = message != null
            override fun isTagUpToDate(cookie: Long) = true
            override fun isNdef(nativeHandle: Int) = true
            override fun ndefRead(nativeHandle: Int) = message
        }
        val extras = Bundle()
        // Ndef takes its maximum length and tag type from these extras, so both must be present
        // for the NDEF technology to be built from the tag.
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144)
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        // The tag offers the NDEF technology only and is wired to the fake service, so every read
        // goes through the overrides above.
        val tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 1, 0L, service)
        tag.setConnectedTechnology(TagTechnology.NDEF)
        return tag
    }

    @Test
    fun barcodeScanReachesThePage() {
        val main = startApp().get()
        val (intent, capture) = scan(main, "scanBarcode", "code-1")
        assertEquals("barcode", intent.getStringExtra("scanType"))
        assertTrue(capture.card is CaptureActivity.CardFrontFragment)
        assertNotNull(capture.findViewById(R.id.zxing_barcode_scanner))
        // The scanned code carries a trailing space. The expected call has it trimmed and quoted:
        // "4006381333931 " becomes "4006381333931", with null as the second argument and 'barcode'
        // as the type.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "4006381333931 "))
        assertEquals("window.onMessageReceive('code-1', null, \"4006381333931\", 'barcode');", main.page.lastEvaluatedJavascript)

        main.android("scanBarcode", "code-2")
        val cancelled = shadowOf(main).nextStartedActivityForResult.intent
        // A cancelled scan flagged with the missing camera permission is expected to produce a
        // toast instead of a call to the page.
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, Intent().putExtra(Intents.Scan.MISSING_CAMERA_PERMISSION, true))
        assertEquals("Cancelled due to missing camera permission", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nfcTagReachesThePage() {
        // NfcAdapter.getDefaultAdapter returns null without the NFC system feature. The feature is
        // therefore declared before the app starts.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = startApp().get()
        val (intent, capture) = scan(main, "scanNFC", "nfc-1")
        assertTrue(capture.card is CaptureActivity.CardBackFragment)
        // Runs pending main-looper work so that setup queued by the activity is done before the
        // first tag is dispatched.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(NfcAdapter.getDefaultAdapter(capture)).dispatchTagDiscovered(ndefTag(null))
        // A tag that vanishes before it is read must leave the scan screen open, waiting for
        // another tag.
        assertFalse(capture.isFinishing)
        val uri = "https://tom.example/orders/7"
        val message = NdefMessage(NdefRecord.createUri(uri), NdefRecord.createTextRecord("en", "Shelf 12"))
        shadowOf(NfcAdapter.getDefaultAdapter(capture)).dispatchTagDiscovered(ndefTag(message))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(capture.isFinishing)
        shadowOf(main).receiveResult(intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        // The expected content is the record payloads as a JSON array, quoted once more as a
        // JavaScript string literal. The URI record gives the URI, and the text record gives
        // "Shelf 12" without its language code.
        val content = JSONObject.quote(JSONArray(listOf(uri, "Shelf 12")).toString())
        assertEquals("window.onMessageReceive('nfc-1', null, $content, 'nfc');", main.page.lastEvaluatedJavascript)
    }

    @Test
    fun menuFlipsTheCardAndSwitchesTheTorch() {
        // Starting with a barcode scan shows the front card, which is the one that has a torch.
        val (_, capture) = scan(startApp().get(), "scanBarcode", "code-1")
        val menu = capture.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu
        fun icon(id: Int) = shadowOf(menu.findItem(id).icon).createdFromResId
        fun click(id: Int) {
            menu.performIdentifierAction(id, 0)
            // Drains the main looper after each menu action so that work queued by the click has
            // run before the asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(R.drawable.nfc_toolbar_icon, icon(R.id.toggleNFC))
        click(R.id.toggleTorch)
        assertTrue((capture.card as CaptureActivity.CardFrontFragment).torch)
        assertEquals(R.drawable.ic_action_torch_icon_on, icon(R.id.toggleTorch))
        click(R.id.toggleTorch)
        assertFalse((capture.card as CaptureActivity.CardFrontFragment).torch)
        assertEquals(R.drawable.ic_action_torch_icon_off, icon(R.id.toggleTorch))

        click(R.id.toggleNFC)
        assertTrue(capture.card is CaptureActivity.CardBackFragment)
        assertEquals(R.drawable.barcode_toolbar_icon, icon(R.id.toggleNFC))
        // While the back card is showing, the torch item is expected to be disabled.
        assertFalse(menu.findItem(R.id.toggleTorch).isEnabled)
        click(R.id.toggleNFC)
        assertTrue(capture.card is CaptureActivity.CardFrontFragment)
        assertEquals(R.drawable.nfc_toolbar_icon, icon(R.id.toggleNFC))

        // The toolbar's up button is expected to finish the scan screen.
        shadowOf(capture).clickMenuItem(android.R.id.home)
        assertTrue(capture.isFinishing)
    }
}
