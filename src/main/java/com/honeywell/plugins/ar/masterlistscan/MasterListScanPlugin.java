package com.honeywell.plugins.ar.masterlistscan;

import android.content.Context;
import android.net.Uri;

import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import preview.PreviewController;

/*
 * Class for performing master list scan operation. User can upload master
 * list from a CSV file or use master list QR code to upload the master list from
 * the UI. Then, the AR View can be used to check the barcodes as per master list.*/
public class MasterListScanPlugin extends BarcodeARBasePlugin {

    private final Context context;
    private Map presentItems;
    HashMap expectedCounts;
    private Map missingItems;
    private Map notPresentItems;

    int totalCount;
    CountDownLatch decodeLatch;
    int matchedCount;
    private int overlayLayoutId, overlayLayoutAltId;
    private boolean overlayRenderEnabled = true;
    private boolean capturing = false;

    private ScanMode scanMode;
    public enum ScanMode {
        FETCH_MASTERLIST,
        MATCH_MASTERLIST_DATA,
    };
    /**
     * Errors reported while loading the master list.
     */
    public enum MasterListScanError {
        CSV_READ_FAILED,
        CSV_FILE_HDR_MISSING,
        CSV_READ_NO_BARCDOES,
        CSV_FILE_ALREADY_LOADED,
    }

    /**
     * Constructor.
     */
    public MasterListScanPlugin(Context context) {
        super(context);
        this.isPersistenceReq = false;
        this.setPluginType(SwiftPlugin.PLUGIN_TYPE.AR);
        this.context = context;
        this.overlayLayoutId = R.layout.masterlistscan_layout;
        this.overlayLayoutAltId = R.layout.masterlistscan_layout;
        scanMode = ScanMode.FETCH_MASTERLIST;
        setScanMode(ScanMode.FETCH_MASTERLIST);
        this.presentItems = new HashMap<String, Integer>();
        this.missingItems = new HashMap<String, Integer>();
        this.notPresentItems = new HashMap<String, Integer>();
        this.expectedCounts = new HashMap<String, Integer>();
        this.matchedCount = 0;
        this.overlayText = "Scan Master QR or Load CSV";
        this.totalCount = 0;
    }

    /*
    Reports error to all listeners*/
    private void reportError(MasterListScanError error) {
        for(PluginResultListener listener: getResultListeners()) {
            if(listener instanceof MasterListScanResultListener)
                ((MasterListScanResultListener) listener).onMasterListDataReceiveError(error);
        }
    }

    /*
    Sends all data available in easy to access format of Map to listeners */
    private Map<String, Map> buildResultMap() {
        Map<String, Map> map = new HashMap<>();
        // Must run before the maps are put, so ItemsMissing reflects the current expectedCounts.
        refreshMissingItems();

        // These are the live fields, not copies. When the scan is complete they are cleared in
        // place after listeners return, so a listener must copy what it keeps.
        map.put("ItemsPresent", this.presentItems);
        map.put("ItemsNotPresent", this.notPresentItems);
        map.put("ItemsMissing", this.missingItems);
        return map;
    }

    /*
    Processes onDecode results from DecodeManager*/
    private void processDecodeResults(HSMDecodeResult[] hsmDecodeResults) {
        // Only a single decoded QR code is taken as a master list; several results or any other
        // symbology are ignored.
        if( (hsmDecodeResults !=null) && (hsmDecodeResults.length == 1) &&
                (hsmDecodeResults[0].getSymbology().equals("QR code"))) {
            String decodeData = hsmDecodeResults[0].getBarcodeData();
            //If no data is present, return
            if (decodeData != null && (!decodeData.isEmpty())) {
                // Each nonblank line is one expected item. For "A\nB\nA", totalCount is 3 and
                // expectedCounts is {A:2, B:1}.
                ArrayList<String> arrData = new ArrayList<>(Arrays.asList(decodeData.split("\n")));
                //Trim white spaces
                for (int i = 0; i < arrData.size(); i++) {
                    String arrDatum = arrData.get(i);
                    if (arrDatum != null)
                        arrData.set(i,arrDatum.trim());
                }
                //Remove empty lines
                arrData.removeIf(String::isEmpty);
                //If nothing to process, return
                if (arrData.isEmpty())
                    return;
                //Total items in the list
                this.totalCount = arrData.size();
                //for each element in array list, increment the expected counts hash map
                for(String item: arrData) {
                    if(this.expectedCounts.containsKey(item)) {
                        int count = (int)this.expectedCounts.get(item);
                        this.expectedCounts.put(item, count+1);
                    }
                    else {
                        this.expectedCounts.put(item, 1);
                    }
                }
                //Begin scanning action
                this.startMatching();

                if(this.expectedCounts.size() > 0) {
                    //Beep if enabled
                    beepIfSoundEnabled();
                    //Vibrate if enabled
                    vibrateIfEnabled();
                }
            }
        }
    }
    /*
    Sends only updated scan result*/
    private void notifyCurrentResult() {
        dispatchScanStatus(buildResultMap());
    }

    private void refreshMissingItems() {
        this.missingItems.clear();
        // Missing items are whatever remains in expectedCounts after matching, with their
        // outstanding counts.
        for (Map.Entry<String, Integer> entry : (Set<Map.Entry<String, Integer>>) this.expectedCounts.entrySet()) {
            this.missingItems.put(entry.getKey(), entry.getValue());
        }
    }

    /*
    Handles the overlay rendering option based on item status*/
    @Override
    protected void HandleOverlayConfiguration(ArrayList<AROverlayView> overlayViewList) {
        // Works on a copy so that marking overlays never uses up the real expected counts. With
        // {A:2} and three A overlays, the first two are marked present and the third not present.
        HashMap tempExpectedCounts = new HashMap(this.expectedCounts);
        //Check the individual overlay status
        for(AROverlayView overlayView: overlayViewList) {
            // Assumes every overlay was created by getAROverlayViewInst.
            MasterListScanOverlayView masterListOverlayView = (MasterListScanOverlayView) overlayView;
            String currentData = masterListOverlayView.getHSMDecodeResult().getBarcodeData();
            //Retrieve the number of expected items
            if(tempExpectedCounts.containsKey(currentData)) {
                //Retrieve the count of expected items of scanned code
                int count = (int)tempExpectedCounts.get(currentData);
                //Mark one item from queue
                count--;
                //Remove item if counts matches to zero
                if(count == 0)
                    tempExpectedCounts.remove(currentData);
                else
                    tempExpectedCounts.put(currentData, count);
                //Mark present flag if items are present
                masterListOverlayView.setPresentFlag(true);
            } else {
                //Mark present flag if items are not present
                masterListOverlayView.setPresentFlag(false);
            }
        }
    }

    /*
    Processes the decode results during scan operation upon user trigger
    */
    public void capturePreviewData()
    {
        if(this.scanMode == ScanMode.MATCH_MASTERLIST_DATA) {
            capturing = true;
            DecodeManager.getInstance(context).setCapturePending(true);
            DecodeManager.getInstance(context).setCaptureActive(true);
            try {
                // Blocks until onDecode or onDecodeFailed counts the latch down while capturing is
                // set. Without the count-down in onDecodeFailed, a frame with no decode would
                // leave this call waiting.
                decodeLatch.await();
            } catch (Exception e) {
            }

            ArrayList<HSMDecodeResult> decodedList = new ArrayList<>();

            for (AROverlayView overlayView : arOverlayViewList) {

                HSMDecodeResult result = (HSMDecodeResult) overlayView.getARData().decodeResult;
                // Skips undecoded overlays, which exist when undecoded rendering is enabled.
                if (result.isDecodedSymbology()) {
                    decodedList.add(result);
                }
            }

            HSMDecodeResult[] hsmDecodeResults = decodedList.toArray(
                    new HSMDecodeResult[decodedList.size()]);
            if (capturing) {
                clearOverlayView();
                DecodeManager.getInstance(context).setCapturePending(false);
                DecodeManager.getInstance(context).setCaptureActive(false);
                PreviewController.getInstance(context).resumePreview();
                capturing = false;
                // The latch is one-shot, so a fresh one is needed for the next capture to block
                // again.
                decodeLatch = new CountDownLatch(1);
            }
            // Each result uses up one expected copy. With {A:2} and A scanned three times,
            // presentItems becomes {A:2}, expectedCounts loses A, and notPresentItems becomes
            // {A:1}.
            for(HSMDecodeResult result: hsmDecodeResults) {
                String currentData = result.getBarcodeData();
                //Check if the expected item is present
                if(this.expectedCounts.containsKey(currentData)) {
                    //Retrieve the count of expected items of scanned code
                    int count = (int) this.expectedCounts.get(currentData);
                    //Merge the number of present items. The amount is always one
                    this.presentItems.merge(currentData, 1, (a, b) -> (int)a + (int)b);
                    //Mark one item from queue
                    count--;
                    //Remove item if counts matches to zero
                    if (count == 0)
                        this.expectedCounts.remove(currentData);
                    else
                        this.expectedCounts.put(currentData, count);
                } else {    //Merge the number of not present items. The amount is always one
                    this.notPresentItems.merge(currentData, 1, (a, b) -> (int)a + (int)b);
                }
            }
            //Calculate the amount of matched items
            this.matchedCount = 0;
            // Recomputed from presentItems each time, so it equals totalCount exactly when every
            // expected copy has been seen.
            for(Object value: this.presentItems.values()) {
                this.matchedCount += (int)value;
            }
            //Notify current status
            this.dispatchScanStatus(null);
            //Check if all items are scanned
            if(this.matchedCount == this.totalCount)
                this.notifyCurrentResult();
        }
    }

    /*
    Gets the required overlay view instance through
    plugin*/
    @Override
    protected AROverlayView getAROverlayViewInst() {
        int[] layouts = new int[] {overlayLayoutId, overlayLayoutAltId};
        MasterListScanOverlayView masterListScanOverlayview = new MasterListScanOverlayView(this.context, null, layouts, this);

        //Render overlays for undecoded results if enabled
        if(DecodeManager.getInstance(context).isUndecodedRenderingEnabled()) {
            masterListScanOverlayview.setUndecodedOverlayRendering(true);
        }
        return masterListScanOverlayview;
    }

    public void getCurrentMasterListScanResult() {
       // Sends the full result, which also beeps, vibrates and calls finish() even mid-scan. State
       // is cleared only if matching is complete.
       dispatchScanStatus(buildResultMap());
    }

    /**
     * Processes the CSV file to read custom master list and build the list.
     * All barcode values are read from the file and buffered for
     * later use.
     *
     * @param url Content URI of the CSV file for barcodes
     */
    public void loadMasterListCSVFile(String url) {
        // Loading is allowed only before matching starts; once a list is in use, a second load
        // reports CSV_FILE_ALREADY_LOADED until resetScan returns to FETCH_MASTERLIST.
        if (this.scanMode == ScanMode.FETCH_MASTERLIST) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getContentResolver().openInputStream(Uri.parse(url))))) {
                String line = reader.readLine();
                //The first line must be the header, unless the file is empty
                if (line != null && (!line.trim().contains("Barcode Data"))) {
                    //Report missing mandatory header information
                    reportError(MasterListScanError.CSV_FILE_HDR_MISSING);
                    return;
                } else {
                    // Read barcode content from CSV file, line by line
                    while ((line = reader.readLine()) != null) {
                        //Trim white spaces
                        line = line.trim();
                        //Skip empty lines
                        if (line.isEmpty())
                            continue;
                        //If the read line is already present in the hash, just increment the count
                        if(this.expectedCounts.containsKey(line)) {
                            int count = (int)this.expectedCounts.get(line);
                            this.expectedCounts.put(line, count+1);
                        }
                        else {
                            //Else just add it to hash
                            this.expectedCounts.put(line, 1);
                        }
                    }
                }
            } catch (IOException e) {
                // A failed read ends the load: the lines read so far are dropped, so matching
                // never starts on a partial list.
                this.reportError(MasterListScanError.CSV_READ_FAILED);
                e.printStackTrace();
                this.expectedCounts.clear();
                return;
            }
            //Only if valid data available, begin matching
            if (this.expectedCounts.size()>0) {
                // totalCount is the sum of all counts, so duplicates count separately: lines A, B,
                // A give expectedCounts {A:2, B:1} and totalCount 3.
                for(Object value: this.expectedCounts.values()) {
                    this.totalCount += (int)value;
                }
                //Begin the master list scan operation
                this.startMatching();
            } else
                this.reportError(MasterListScanError.CSV_READ_NO_BARCDOES);
        } else
            this.reportError(MasterListScanError.CSV_FILE_ALREADY_LOADED);
    }

    /*
    Handles the DecodeManager Result based
    on current scan or normal scan mode*/
    @Override
    protected void onDecode(HSMDecodeResult[] hsmDecodeResults) {
        //If the application is in FETCH MASTER LIST mode, then process the decode results to fetch master list.
        if (this.scanMode == ScanMode.FETCH_MASTERLIST) {
            this.processDecodeResults(hsmDecodeResults);
        } else { // Else, process the decode results as part of Scan to see if items match with
            // the master list
            if(!capturing)
                super.onDecode(this.sortByPosition(hsmDecodeResults));
            else
                decodeLatch.countDown();
        }
    }

    /*
    Handles the DecodeManager onDecode failure*/
    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
        if (capturing) {
            decodeLatch.countDown();
        }
    }

    /*
    Handles the onDestroy event of lifecycle of Activity */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.resetScan();
        this.clearOverlayView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
    Handles the onStop event of lifecycle of Activity */
    @Override
    protected void onStop() {
        super.onStop();
        //Clear overlays upon navigation away from screen
        if(this.scanMode == ScanMode.MATCH_MASTERLIST_DATA) {
            this.clearOverlayView();
            // Property 0x40005004 is set to 1 when matching starts and back to 0 whenever matching
            // stops, resets or completes.
            DecodeManager.getInstance(context).SetProperty(0x40005004, 0);
        }
    }

    /*
    Renders overlay
    */
    @Override
    protected boolean renderOverlay() {
        return this.overlayRenderEnabled;
    }

    /**
     * Start the scan again operation. This API is available only while
     * matching against the master list.
     */
    public void scanAgainMasterList() {
        // Has no effect while a list is still being fetched.
        if(scanMode == ScanMode.MATCH_MASTERLIST_DATA) {
            this.resetScan();
            //Broadcast the progress to all listeners
            this.dispatchScanStatus(null);
        }
    }

    public void setScanMode(ScanMode mode) {
        this.scanMode = mode;

    }

    /*
    Dispatches the ongoing/current scan status
    */
    private void dispatchScanStatus(Map<String, Map> scannedDataMap) {
        //If the scanned data map is null, then send progress info
        if(scannedDataMap == null) {
            // Unlike reportError, this casts each listener without a check, so every registered
            // listener must implement MasterListScanResultListener.
            for (PluginResultListener listener : getResultListeners()) {
                ((MasterListScanResultListener) listener).onMasterListScanProgressStatus(this.matchedCount,this.totalCount);
            }
        } else { //Else, send the final result back to listeners and do post processing
            //Beep if enabled
            beepIfSoundEnabled();
            //Vibrate if enabled
            vibrateIfEnabled();
            // Called before listeners receive the result.
            finish();
            //Broadcast events to listeners
            for (PluginResultListener listener : getResultListeners()) {
                ((MasterListScanResultListener) listener).onMasterListScanResult(scannedDataMap, this.totalCount);
            }
            //Clear all items after complete scan
            if(this.matchedCount == this.totalCount) {
                this.presentItems.clear();
                this.missingItems.clear();
                this.notPresentItems.clear();
                this.expectedCounts.clear();
                this.totalCount = 0;
                this.matchedCount = 0;
                //Clearing of overlays
                this.clearOverlayView();
                DecodeManager.getInstance(context).SetProperty(0x40005004, 0);
                setScanMode(ScanMode.FETCH_MASTERLIST);
            }
        }
    }

    private HSMDecodeResult[] sortByPosition(HSMDecodeResult[] hsmDecodeResults) {
        // Sorts the given array in place by the x of each top-left corner and returns the same
        // array.
        Arrays.sort(hsmDecodeResults, (a, b) -> Integer.compare(a.getBarcodeBounds().getTopLeft().x, b.getBarcodeBounds().getTopLeft().x));
        return hsmDecodeResults;
    }

    /**
     * Returns to FETCH_MASTERLIST so a new list can be loaded. A following progress dispatch
     * therefore reports 0 of 0.
     */
    private void resetScan() {
        this.presentItems.clear();
        this.missingItems.clear();
        this.notPresentItems.clear();
        this.expectedCounts.clear();
        this.totalCount = 0;
        this.matchedCount = 0;
        setScanMode(ScanMode.FETCH_MASTERLIST);
        this.overlayText = "Scan Master QR or Load CSV";
        DecodeManager.getInstance(context).SetProperty(0x40005004, 0);
    }

    /**
     * Callers must set totalCount first, since it is passed to onMasterListDataReceived.
     */
    private void startMatching() {
        setScanMode(ScanMode.MATCH_MASTERLIST_DATA);
        this.decodeLatch = new CountDownLatch(1);
        DecodeManager.getInstance(context).SetProperty(0x40005004, 1);
        // New maps are created rather than cleared, so maps handed out in an earlier result are
        // not changed by the new scan.
        this.presentItems = new HashMap<String, Integer>();
        this.notPresentItems = new HashMap<String, Integer>();
        this.missingItems = new HashMap<String, Integer>();
        //Broadcast success event to listeners
        for(PluginResultListener listener: getResultListeners()) {
            if(listener instanceof MasterListScanResultListener)
                ((MasterListScanResultListener) listener).onMasterListDataReceived(this.totalCount);
        }
        this.overlayText = "Scan Master List Barcodes";
    }
}
