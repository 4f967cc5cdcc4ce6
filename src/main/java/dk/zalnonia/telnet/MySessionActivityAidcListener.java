/*
 * Handles connection events from the Intermec AIDC service. On connect it stores a new
 * BarcodeReader and VirtualWedge in MySessionActivity's static fields, disables the wedge and
 * hands the reader to the activity's init_bcr. A disconnect is only logged.
 */
package dk.zalnonia.telnet;

import android.util.Log;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;

class MySessionActivityAidcListener implements AidcManager.IServiceListener {

	final MySessionActivity activity;
	
	MySessionActivityAidcListener(final MySessionActivity activity) {
		this.activity = activity;
		
	}
	
    @Override
    public void onConnect() {
        Log.e("bar", "aid onconnect");

        try
        {
            MySessionActivity.bcr = new BarcodeReader();
            MySessionActivity.wedge = new VirtualWedge();
            // The order matters: init_bcr runs only after both objects are built and the wedge is
            // disabled.
            MySessionActivity.wedge.setEnable(false);
            activity.init_bcr(MySessionActivity.bcr);
        }  catch (BarcodeReaderException e) {
            Log.e("bar", "aid onconnect bug");
            e.printStackTrace();
        } catch (VirtualWedgeException e) {
            Log.e("bar", "aid onconnect bug2");
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnect() {
        // The static reader and wedge are left in place on disconnect.
        Log.e("bar", "aid ondisconnect"); 
    }

}
