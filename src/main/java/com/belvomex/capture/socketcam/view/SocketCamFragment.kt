/*
 * Hosts a barcode camera screen. On creation it reads a device handle and a continuous-decode flag
 * from its arguments, and asks CaptureExtension for that device's type. Once the view is inflated,
 * the type picks which of two scanner views is shown and which UIHandler implementation drives it.
 * That handler then receives the view and the engine settings. Later lifecycle callbacks are
 * forwarded to the handler, and the null-safe calls skip them while no handler exists.
 */
package com.belvomex.capture.socketcam.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.honeywell.barcode.HSMDecodeComponent
import com.belvomex.capture.R
import com.belvomex.capture.client.DeviceClient
import com.belvomex.capture.socketcam.client.CaptureExtension
import java.lang.ref.WeakReference

class SocketCamFragment : Fragment() {

    /**
     * Read from EXTRA_DEVICE_HANDLE in onCreate; stays 0 when the fragment has no arguments or the
     * key is absent.
     */
    private var deviceHandle: Int = 0
    /**
     * Looked up from CaptureExtension by handle rather than read from the arguments; if there are
     * no arguments it stays 0, which takes the C820 branch in onViewCreated.
     */
    private var deviceType: Int = 0
    private var isScanContinuousMode: Boolean = false

    /**
     * Null until onViewCreated assigns one of the two handler types; public, so code holding the
     * fragment can reach the active handler.
     */
    var mUIHandler: UIHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            val captureExtension = CaptureExtension.getInstance()
            deviceHandle = bundle.getInt("EXTRA_DEVICE_HANDLE")
            deviceType = captureExtension.getDeviceType(deviceHandle)
            isScanContinuousMode = bundle.getBoolean("EXTRA_DECODE_CONTINUOUS_MODE")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_socketcam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val socketCamView = view.findViewById<SocketCamC820View>(R.id.barcode_scanner)
        val scannerHsm = view.findViewById<HSMDecodeComponent>(R.id.barcode_scanner_hsm)
        val close = view.findViewById<ImageView>(R.id.ivClose)
        close.visibility = View.GONE
        // Device type 29 uses the HSM decoder, all others the C820 view
        if (deviceType == 29) {
            socketCamView.visibility = View.GONE
            scannerHsm.visibility = View.VISIBLE
            // The handler gets only a weak reference to the host activity, so it does not keep
            // that activity reachable by itself.
            mUIHandler = UIHandler860(WeakReference(activity))
        } else {
            socketCamView.visibility = View.VISIBLE
            scannerHsm.visibility = View.GONE
            mUIHandler = UIHandler820(WeakReference(activity))
        }

        // initUI gets the inflated view first, then the engine is started with the handle and
        // decode mode read in onCreate.
        mUIHandler?.apply {
            initUI(view)
            initEngine(deviceHandle, isScanContinuousMode)
        }
    }

    override fun onStart() {
        super.onStart()
        mUIHandler?.onViewStart()
    }

    override fun onResume() {
        super.onResume()
        mUIHandler?.onViewResume()
    }

    override fun onPause() {
        super.onPause()
        mUIHandler?.onViewPause()
    }

    override fun onStop() {
        super.onStop()
        mUIHandler?.onViewStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Forwarded after super.onDestroy; the mUIHandler reference itself is left set.
        mUIHandler?.onViewDestroy()
    }

    companion object {
        @JvmStatic
        @Deprecated(
            "This method is deprecated. Use fun newInstance(deviceHandle, isScanContinuousMode) instead.",
            ReplaceWith("newInstance(deviceHandle, isScanContinuousMode)"),
            DeprecationLevel.WARNING
        )
        /**
         * Also packs the type from the DeviceClient, but onCreate takes the type from
         * CaptureExtension instead.
         */
        fun newInstance(
            deviceHandle: Int,
            deviceClient: DeviceClient,
            isScanContinuousMode: Boolean
        ): SocketCamFragment {
            return SocketCamFragment().apply {
                arguments = Bundle().apply {
                    putInt("EXTRA_DEVICE_HANDLE", deviceHandle)
                    putInt("EXTRA_DEVICE_TYPE", deviceClient.deviceType)
                    putBoolean("EXTRA_DECODE_CONTINUOUS_MODE", isScanContinuousMode)
                }
            }
        }

        @JvmStatic
        fun newInstance(deviceHandle: Int, isScanContinuousMode: Boolean): SocketCamFragment {
            return SocketCamFragment().apply {
                arguments = Bundle().apply {
                    putInt("EXTRA_DEVICE_HANDLE", deviceHandle)
                    putBoolean("EXTRA_DECODE_CONTINUOUS_MODE", isScanContinuousMode)
                }
            }
        }
    }
}
