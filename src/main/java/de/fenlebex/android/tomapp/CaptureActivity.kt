/*
 * Runs a two-sided scanning screen: a camera barcode scanner and an NFC tag reader, swapped with a
 * card-flip animation. onCreate picks the first side from the "scanType" extra. The fragment back
 * stack records whether a flip has been made, and back-stack changes and fragment attaches rebuild
 * the options menu, so its torch and switch icons follow whichever fragment is in the container.
 * toggleFlash and toggleNFC take the tapped MenuItem and act on the current fragment. The NFC side
 * turns NDEF records into a JSON array of strings and finishes the activity with it as the result.
 */
package de.fenlebex.android.tomapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.io.IOException
import java.nio.charset.Charset
import org.json.JSONArray

/**
 * Request code sent with the camera permission request made by CardFrontFragment.
 */
const val PERMISSIONS_REQUEST_CAMERA = 1000

class CaptureActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * True while a flip entry sits on the back stack. It does not say which fragment type is
     * shown, because the first fragment may be either type.
     */
    private var showingBack = false
    override fun onBackStackChanged() {
        // Popping the only flip entry brings the count back to 0, which clears the flag.
        showingBack = supportFragmentManager.backStackEntryCount > 0

        // (Re-)initialize the menu
        invalidateOptionsMenu()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_flip)

        Log.i("CaptureActivity", "calling me? " + this.callingActivity)

        // Only on first launch; after recreation the fragment manager restores the container
        // fragment itself, so adding here would put a second one in.
        if (savedInstanceState == null) {

            // Create default fragment for first launch
            val fragment = when (intent.getStringExtra("scanType")) {
                "barcode" -> {
                    // "barcode" selects the camera side. "NFC", any other value or a missing extra
                    // all select the NFC side.
                    CardFrontFragment()
                }
                "NFC" -> {
                    CardBackFragment()
                }
                else -> {
                    CardBackFragment()
                }
            }

            // The tag is "front" for either type; the lookups below go by container id, not by
            // tag.
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, "front").commit()
        } else {
            // Restore whether the back side is showing
            showingBack = supportFragmentManager.backStackEntryCount > 0
        }

        // Monitor back stack changes to keep the menu icons in sync
        supportFragmentManager.addOnBackStackChangedListener(this)

        Log.i("CaptureActivity", "onCreate")

        val toolbar = findViewById<Toolbar>(R.id.my_awesome_toolbar)
        toolbar.title = ""
        // Installs the toolbar as the action bar, so the menu built in onCreateOptionsMenu appears
        // there and the up arrow goes to onSupportNavigateUp.
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)

        // Each attach (first add, flip, pop) rebuilds the menu so its icons match the fragment now
        // shown.
        invalidateOptionsMenu()
    }

    /**
     * The torch state the activity last asked for; toggleFlash inverts it after each toggle.
     */
    private var torchStatus = false

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        Log.i("onCreateOptionsMenu", menu.toString())

        menuInflater.inflate(R.menu.capture, menu)
        val toggleTorch = menu?.findItem(R.id.toggleTorch)
        val toggleNFC = menu?.findItem(R.id.toggleNFC)

        // The torch is only available on the barcode side
        if (supportFragmentManager.findFragmentById(R.id.container) is CardBackFragment) {
            toggleNFC?.setIcon(R.drawable.barcode_toolbar_icon)
            toggleTorch?.setEnabled(false)

            // Make sure the icon is tinted - as above lines reset it...
            toggleTorch?.icon?.let { DrawableCompat.setTint(it, Color.GRAY) }

        } else {
            toggleNFC?.setIcon(R.drawable.nfc_toolbar_icon)
            toggleTorch?.setEnabled(true)

            // Make sure the icon is tinted - as above lines reset it...
            toggleTorch?.icon?.let { DrawableCompat.setTint(it, Color.WHITE) }
        }

        toggleNFC?.icon?.let { DrawableCompat.setTint(it, Color.WHITE) }

        return true
    }

    /**
     * Returns without action when the container is empty or shows the NFC side. Otherwise it sets
     * the fragment's torch to the opposite of torchStatus; e.g. with torchStatus false it sets
     * torch = true, shows the "on" icon, and torchStatus becomes true.
     */
    fun toggleFlash(mi: MenuItem) {

        // This is in the activity, but needs connection to fragment

        val frag = supportFragmentManager.findFragmentById(R.id.container) ?: return

        if (frag is CardBackFragment) {
            return
        }

        // The cast holds because the container only ever receives the two card fragment types, and
        // the NFC one was ruled out above.
        if (!torchStatus) {
            (frag as CardFrontFragment).torch = true
            mi.setIcon(R.drawable.ic_action_torch_icon_on)
        } else {
            (frag as CardFrontFragment).torch = false
            mi.setIcon(R.drawable.ic_action_torch_icon_off)
        }

        mi.icon?.let { DrawableCompat.setTint(it, Color.WHITE) }

        torchStatus = !torchStatus
    }

    /**
     * Undoes an existing flip by popping the back stack. Otherwise it replaces the container with
     * the other fragment type and records the step, so a pop or a back press restores the previous
     * side.
     */
    private fun flipCard() {
        var fragment: Fragment

        // Figure out what to flip to
        if (showingBack) {
            // Flip to front.
            Log.i("onAttachFragment", "flipCard to front")
            // The pop is asynchronous; showingBack is cleared later by onBackStackChanged.
            supportFragmentManager.popBackStack()
            return
        } else {
            // Flip to back.
            Log.i("onAttachFragment", "flipCard to back")
            // Set before the asynchronous commit so toggleNFC, which reads the flag right after
            // this call, already sees the new side.
            showingBack = true
            // Defaults to the NFC side. The when below swaps it for the camera side if the NFC
            // side is current, e.g. after launching with "NFC".
            fragment = CardBackFragment()

            // Check what is the current fragment, and switch to other
            supportFragmentManager.findFragmentById(R.id.container)?.let{
                Log.i("onAttachFragment", it.toString())
                when (it) {
                    is CardBackFragment -> {
                        fragment = CardFrontFragment()
                    }
                    else -> {
                    }
                }
            }

            // The four animators are enter and exit for the flip, then enter and exit for the pop
            // that undoes it.
            Log.i("onAttachFragment", fragment.toString())

            // Flip animation
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.container, fragment, "back")
                    .addToBackStack(null)
                    .commit()
        }
    }

    fun toggleNFC(mi: MenuItem) {
        flipCard()
        // Show the icon for the side that can be switched to
        if (showingBack) {
            mi.setIcon(R.drawable.barcode_toolbar_icon)
        } else {
            mi.setIcon(R.drawable.nfc_toolbar_icon)
        }

        mi.icon?.let { DrawableCompat.setTint(it, Color.WHITE) }
    }

    override fun onSupportNavigateUp():Boolean {
        Log.i("CaptureActivity", "onSupportNavigateUp")
        // The up arrow acts like back: it pops a flip if there is one, otherwise it closes the
        // activity.
        onBackPressed()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i("CaptureActivity", "onKeyDown " + keyCode)
        // Back key presses go through the same onBackPressed path as the up arrow.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Camera side: hosts the embedded barcode scanner and hands its lifecycle to CaptureManager.
     */
    class CardFrontFragment: Fragment() {
        private var capture: CaptureManager? = null

        /**
         * Looked up on every access; null before the view exists or after it is destroyed, which
         * makes the torch setter and resume/pause do nothing then.
         */
        private val decoratedBarcodeView: DecoratedBarcodeView?
            get() = view?.findViewById(R.id.zxing_barcode_scanner)

        var onCreatedView: ((View) -> Unit)? = null

        /**
         * Stores the value even when no scanner view exists, although the torch itself is switched
         * only if the view is present.
         */
        var torch = false
            set(value) {
                if (value) {
                    decoratedBarcodeView?.setTorchOn()
                } else {
                    decoratedBarcodeView?.setTorchOff()
                }
                field = value
            }

        override fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray) {
            capture?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.activity_capture, container, false)
            // Asks for the camera permission when it is missing, but the scanner is set up either
            // way.
            if(ContextCompat.checkSelfPermission(activity as Activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity as Activity,
                        arrayOf<String>(Manifest.permission.CAMERA),
                        PERMISSIONS_REQUEST_CAMERA)
            }

            val dbcv = view.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
            Log.i("onCreateView", dbcv.toString())
            Log.i("onCreateView", activity.toString())

            onCreatedView?.invoke(view)
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Hides the scanner's status text, then configures CaptureManager from the activity's
            // launch intent (the one carrying "scanType"). decode() starts a decode whose result
            // CaptureManager returns as the activity result.
            decoratedBarcodeView?.statusView?.visibility = View.INVISIBLE
            capture = CaptureManager(activity, decoratedBarcodeView)
            capture?.initializeFromIntent(activity?.intent, savedInstanceState)

            capture?.decode()
        }

        override fun onResume() {
            super.onResume()
            // The camera runs only while the fragment is resumed.
            decoratedBarcodeView?.resume()
        }

        public override fun onPause() {
            super.onPause()
            // pauseAndWait blocks until the camera has stopped.
            decoratedBarcodeView?.pauseAndWait()
        }
    }

    /**
     * NFC side: keeps reader mode on while resumed and returns the first readable NDEF message.
     */
    class CardBackFragment: Fragment(), NfcAdapter.ReaderCallback {

        private val PERMISSION_NFC = 1007

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
            // Inflate the NFC popup layout
            return inflater.inflate(R.layout.popup_layout, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // NFC stuff
            val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
            Log.i("NFC", "supported: " + (nfcAdapter != null))
            Log.i("NFC", "NFC enabled: " + nfcAdapter?.isEnabled)
            activity?.requestPermissions(arrayOf(Manifest.permission.NFC), PERMISSION_NFC)
        }

        override fun onResume() {
            super.onResume()
            Log.i("NFC", "onResume, enableReaderMode")

            // Posted to the main looper, since reader mode must be switched on the activity's UI
            // thread while it is in the foreground.
            Handler(Looper.getMainLooper()).post {
                val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
                // Passes this fragment as the callback, so discovered tags arrive in
                // onTagDiscovered, which runs off the main thread.
                nfcAdapter?.enableReaderMode(activity, this, nfcFlags, null)
            }
        }

        override fun onPause() {
            super.onPause()
            Log.i("NFC", "onPause, disableReaderMode")
            Handler(Looper.getMainLooper()).post {
                val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
                nfcAdapter?.disableReaderMode(activity)
            }
        }

        /**
         * Polls every NFC technology and mutes the system sound. FLAG_READER_SKIP_NDEF_CHECK is
         * absent, so the platform still checks tags for NDEF.
         */
        private var nfcFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS


        override fun onTagDiscovered(tag: Tag?) {
            Log.i("NFC", "onTagDiscovered" + tag)

            // Ndef.get yields null for tags without NDEF. A null message, or an I/O or format
            // error, returns with no result, so reader mode stays on for another tap.
            var ndef = Ndef.get(tag)
            val msg: NdefMessage = try {
                ndef?.connect()
                // Prefers a fresh read and falls back to the message cached at discovery.
                ndef?.ndefMessage ?: ndef?.cachedNdefMessage
            } catch (e: IOException) {
                Log.e("NFC", "reading tag failed", e)
                null
            } catch (e: FormatException) {
                Log.e("NFC", "reading tag failed", e)
                null
            } ?: return

            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            // Ignores this same tag for 1500 ms, so a tag held in the field does not fire again
            // while the result is being returned.
            nfcAdapter.ignore(tag, 1500, {
                Log.i("NFC", "ignore for " + tag + " lifed")
            }, Handler(Looper.getMainLooper()))

            val results = JSONArray()
            for (record in msg.records) {

                // Records that convert to a URI are stored as its string; all other records are
                // parsed as text records.
                if (record.toUri() != null) {
                    Log.i("NFC", "- URI " + record.toUri())
                    results.put(record.toUri().toString())
                } else {
                    // Text record: low six bits of the status byte hold the language code length
                    val payload = record.payload
                    if (payload == null || payload.isEmpty()) {
                        continue
                    }
                    // The mask keeps only the low six bits. For example, a payload of 0x02 'e' 'n'
                    // 'H' 'i' gives langCodeLen 2, so the text starts at index 3 and reads "Hi".
                    val langCodeLen = payload[0].toInt() and 0x3F
                    // Skips any record whose stated language code length runs past the end of the
                    // payload.
                    if (langCodeLen + 1 > payload.size) {
                        continue
                    }
                    val text = String(payload, langCodeLen + 1,
                            payload.size - langCodeLen - 1, Charset.forName("UTF-8"))
                    Log.i("NFC", "- Contents " + text)
                    results.put(text)
                }

            }

            Log.i("NFC", "- Contents " + results.toString(4))
            // The array may be empty if every record was skipped.
            returnResult(results)
        }

        /**
         * Sends the strings back as SCAN_RESULT (a JSON array string such as ["Hi"]) with
         * NFC_RESULT true.
         */
        private fun returnResult(rawResult: JSONArray) {
            val returnIntent = Intent("de.fenlebex.android.tomapp")
            returnIntent.putExtra("SCAN_RESULT", rawResult.toString())
            returnIntent.putExtra("NFC_RESULT", true)
            // Posted to the main thread, because onTagDiscovered runs elsewhere and fragment and
            // activity changes must happen on the UI thread.
            Handler(Looper.getMainLooper()).post {

                // Removes a flipped-to fragment, if any, before the result is set and the activity
                // finishes.
                activity?.supportFragmentManager?.popBackStackImmediate()

                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            }
        }
    }
}
