/*
 * Shows the saved hosts of a telnet/SSH client in a ListView and acts on them according to
 * myconfig.configure_flag. In configure mode a tap opens an edit dialog, the options menu offers
 * add, sort, delete-all, help, export and QR import, and rows can be reordered by dragging.
 * Otherwise a tap opens a session. All state lives in static fields of myconfig: hostary holds the
 * entries, load_iplist_advanced builds the row strings, save_registry persists them, and
 * param_my_session names the session to open. Sort, delete-all and drag edits change hostary,
 * save, reload iplist and then attach a fresh iplistarray adapter. A connection first passes the
 * local-network permission check, and then make_connection2 launches MySessionActivity.
 */
package dk.zalnonia.telnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.barcode.Barcode;

import dk.zalnonia.telnet.barcode.BarcodeCaptureActivity;
import dk.zalnonia.telnet.dummy.DummyContent;

public class iplistfragment extends Fragment{
    /**
     * Row strings from myconfig.load_iplist_advanced, one per list row. It is reloaded after each
     * change so that the adapter follows hostary, and its length decides auto-connect in
     * onCreateView.
     */
    String[] iplist = null;
    ListView listView;
    /**
     * Static because the WebViewClient callback in do_export reads the finished URL after the page
     * has loaded, which is after do_export has returned. Each export overwrites it.
     */
    static String husk_body="";
    int bingo_antal=0;
    /**
     * The same view as listView, cast to TouchInterceptor. It is set only in configure mode, so
     * ListView1 in the layout must be a TouchInterceptor for that cast to work.
     */
    private TouchInterceptor mList;

    static public final String ARG_ITEM_ID = "item_id";

    private DummyContent.DummyItem mItem;
    static	boolean first_time=true;

    private static final boolean DEBUG = false;
    private View rootView;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu exists only in configure mode. onCreate passes the same flag to
        // setHasOptionsMenu, so outside configure mode no menu is asked for.
        if (myconfig.configure_flag)inflater.inflate(R.menu.iplist_menu, menu);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(myconfig.configure_flag);
        myconfig.fragment=this;
        // Loaded here rather than in onCreateView because onCreateView reads iplist.length before
        // it builds the adapter.
        iplist=myconfig.load_iplist_advanced();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
        // Sets the view's top margin to the top system inset (the status bar height) and consumes
        // the insets so that child views do not apply them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.getSystemWindowInsetTop();
            return insets.consumeSystemWindowInsets();
        });

        // ugly code to force the OnApplyWindowInsetsListener to trigger
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Asks for a new inset dispatch once the view is attached. The fixed 190-pixel
                // margin set next only holds until the listener above runs and replaces it with
                // the real inset.
                ViewCompat.requestApplyInsets(v);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = 190;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        iplistarray adapter;

        String[] array_usingnetwork=new String[0];

        // On a tablet outside configure mode, with exactly one entry that is not the "New..."
        // placeholder, the list is shown empty because that single session is opened automatically
        // further down. hostary[0].ip must be non-null for this test.
        if (iplist.length==1 && myconfig.configure_flag==false &&
                myconfig.is_tablet==true && (!myconfig.hostary[0].ip.startsWith("New...")) ) {
            adapter= new iplistarray(getActivity(), array_usingnetwork);
        }

        else
        {
            adapter= new iplistarray(getActivity(), iplist);
        }
        listView = (ListView)rootView.findViewById(R.id.ListView1);
        listView.setAdapter(adapter);

        // The tapped row position is passed on unchanged as the hostary index, both for editing
        // and for connecting.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                if (myconfig.configure_flag)
                {
                    showconfigDialog(position);
                }
                else{
                    make_connection(position);
                }
            }


        });

        if (myconfig.configure_flag)
        {
            mList = (TouchInterceptor) listView;
            mList.setDropListener(mDropListener);
            registerForContextMenu(mList);
        }
        else if (iplist.length==1 && myconfig.configure_flag==false
                && (!myconfig.hostary[0].ip.startsWith("New...")))
        {
            // connect the one and only terminal windows automatically
            make_connection(0);
        }

        return	rootView;
    }


    /**
     * Short toast on the hosting activity. It is used for the "Connecting..." notices.
     */
    public void do_a_toast(String text)
    {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getActivity(), text, duration);
        toast.show();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.add_item:
                do_add();
                return true;


            case R.id.help_item:
                do_help();
                return true;

            // The small QR export leaves out the knap_a, knap_b, menu_a and key_array data to keep
            // the URL short enough for a QR code. The full export sends everything by mail.
            case R.id.export_item_small:
                do_export(true,true);
                return true;
            case R.id.export_item:
                do_export(false,false);
                return true;
            case R.id.import_item:
                // Without a camera the scan activity is never started, and only a message is
                // shown.
                if (myconfig.has_camera==false)
                {
                    show_messagebox("Needs a camera to read the QR code. A hardware scanner cannot be used");

                }
                else do_import_QR();
                return true;

            case R.id.deleteall_item:
                do_deleteall();
                return true;

            case R.id.sort_item:
                do_sort();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    void do_import_QR ()
    {
        Intent startbarcode = new Intent(getActivity(),
                BarcodeCaptureActivity.class);

        // Request code 27 is the one onActivityResult checks for.
        startActivityForResult(startbarcode, 27);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {


        if (requestCode == 27  ) {

            String result=null;


            // Only a result code of 0 is read. The scanned value is taken from the Parcelable
            // "Barcode" extra, and its displayValue is the text of the code.
            if (resultCode==0) {
                if ( intent != null ) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    result=barcode.displayValue;
                }

                if (result != null)
                {
                    Log.d("telnet","RESULT_BARCODEANDROIDSCAN");


                    // Any text that does not begin with the same prefix do_export writes is
                    // rejected, so only URLs in this export format reach the importer.
                    if (!result.startsWith("http://telnet.example/config?"))
                    {
                        show_message("QR code is not a telnet configuration URL or it is very large QR and the camera fails to read it correct");
                        return;
                    }

                    dk.zalnonia.telnet.MainActivity.do_import(Uri.parse(result),getActivity());
                    Log.e("telnet", "import done");
                    // Refreshes the list from the freshly imported configuration through the same
                    // path the config dialog uses.
                    onFinishInputDialog();



                }

            }



        }
    }

    /**
     * Builds one configuration URL from hostary[0] plus the global settings; other hosts are never
     * exported. force_smallonly drops the button, menu and key data. qr_flag shows the URL as a QR
     * code in a WebView; otherwise it is sent as the body of a mail.
     */
    void do_export(boolean force_smallonly,boolean qr_flag)
    {
        int i;


        // Export is refused while the first entry has no ip or still holds the "New.."
        // placeholder, so an empty profile is never written.
        if (myconfig.hostary[0].ip == null) {show_message("Please, first configure the telnet session, before using the export option"); return;}
        if (myconfig.hostary[0].ip.startsWith("New.."))  {show_message("Please, first configure the telnet session, before using the export option"); return;}

        // Reset on every call, because the static field still holds the previous export.
        husk_body="http://telnet.example/config?";

        // Free-text values pass through Uri.encode so that an '&' or '=' inside them cannot split
        // the query. return_boolean writes each flag as 1 or 0.
        husk_body+="ip="+Uri.encode(myconfig.hostary[0].ip);

        if (myconfig.hostary[0].name != null)
            husk_body+="&name="+Uri.encode(myconfig.hostary[0].name);

        if (myconfig.hostary[0].port != null)
            husk_body+="&port="+Uri.encode(myconfig.hostary[0].port);

        if (myconfig.param_licensename != null)
            husk_body+="&licensename="+myconfig.param_licensename;

        if (myconfig.param_licensekey != null)
            husk_body+="&licensekey="+myconfig.param_licensekey;

        husk_body+="&ssh="+return_boolean(myconfig.hostary[0].use_ssh);
        husk_body+="&lock=";

        if (myconfig.hostary[0].user != null)
            husk_body+="&user="+Uri.encode(myconfig.hostary[0].user);
        husk_body+="&password=";
        husk_body+="&autologin="+return_boolean(myconfig.hostary[0].enable_auto_login);
        husk_body+="&suser="+Uri.encode(myconfig.hostary[0].s_user);
        husk_body+="&spassword="+Uri.encode(myconfig.hostary[0].s_password);
        husk_body+="&termtype="+Uri.encode(myconfig.hostary[0].termtype) ;
        husk_body+="&enqtext="+Uri.encode(myconfig.hostary[0].enq_text) ;
        husk_body+="&8bit="+return_boolean(myconfig.hostary[0].param_8bit) ;
        husk_body+="&crtocrlf="+return_boolean(myconfig.hostary[0].cr_to_crlf) ;
        husk_body+="&c1250="+myconfig.hostary[0].param_1250 ;
        husk_body+="&localecho="+return_boolean(myconfig.hostary[0].param_local_echo) ;
        husk_body+="&keepalive="+return_boolean(myconfig.hostary[0].keepalive) ;
        husk_body+="&scrollspeed="+Uri.encode(myconfig.param_scroll_speed);
        husk_body+="&confirmexit="+return_boolean(myconfig.param_confirmexit);
        husk_body+="&autoconnect="+myconfig.param_autoconnect;
        husk_body+="&autokeyboard="+myconfig.param_autokeyboard;
        husk_body+="&zxing="+return_boolean(myconfig.param_zxing);
        husk_body+="&belvomex="+return_boolean(myconfig.param_belvomex);
        husk_body+="&keybannerspeed="+Uri.encode(myconfig.param_banner_speed);
        husk_body+="&keybanner2="+return_boolean(myconfig.param_key2);

        husk_body+="&raw="+return_boolean(myconfig.param_raw_input);
        husk_body+="&ansi="+return_boolean(myconfig.param_ansi_color);

        husk_body+="&lockscreen="+return_boolean(myconfig.lockscreen);
        husk_body+="&scrollscreen="+return_boolean(myconfig.scrollscreen);
        husk_body+="&colorbg="+myconfig.param_color_bg;
        husk_body+="&colorborder="+myconfig.param_color_border;
        husk_body+="&colorfg="+myconfig.param_color_fg;
        husk_body+="&colorbold="+myconfig.param_color_bold;
        husk_body+="&colorcursor="+myconfig.param_color_cursor;
        husk_body+="&colorselect="+myconfig.param_color_select;
        husk_body+="&colorbutton="+myconfig.param_color_button;
        husk_body+="&fontsize="+myconfig.param_fixed_font_size;

        husk_body+="&wifilock="+return_boolean(myconfig.param_wifilock);
        husk_body+="&screenon="+return_boolean(myconfig.param_screenon);
        husk_body+="&barcodeenter="+return_boolean(myconfig.param_barcode_enter);
        husk_body+="&barcodetab="+return_boolean(myconfig.param_barcode_tab);
        husk_body+="&fixedfont="+return_boolean(myconfig.param_fixedfont);

        husk_body+="&portraitkeys="+return_boolean(myconfig.param_portrait_keys);
        husk_body+="&fullheight="+return_boolean(myconfig.param_pzoom);
        husk_body+="&bgrun="+return_boolean(myconfig.param_backgroundrun);
        husk_body+="&telnetnego="+return_boolean(myconfig.negotiate_display);
        husk_body+="&bell="+return_boolean(myconfig.param_bell);

        husk_body+="&applicationmode="+return_boolean(myconfig.param_application_mode);

        husk_body+="&showip="+return_boolean(myconfig.param_show_ip);

        if (force_smallonly==false) {

            // Each button label gets its own key carrying its array index, for example knap_a_0,
            // knap_a_1, and so on.
            for (i=0; i <myconfig.knap_a.length;i++)
            {
                husk_body+="&knap_a_"+i+"="+Uri.encode(myconfig.knap_a[i]);
            }

            for (i=0; i <myconfig.knap_b.length;i++)
            {
                husk_body+="&knap_b_"+i+"="+Uri.encode(myconfig.knap_b[i]);
            }

            for (i=0; i <myconfig.menu_a.length;i++)
            {
                husk_body+="&menu_"+i+"="+Uri.encode(myconfig.menu_a[i]);
            }

            // Walks every key code from KEY_F1 through KEY_END inclusive. Null or empty mappings
            // are skipped, and the key name carries the key_array index.
            for (i=tnvt.KEY_F1; i <=tnvt.KEY_END;i++) {
                if (myconfig.key_array[i]!=null && myconfig.key_array[i].length()>0)
                    husk_body+="&keydata_"+i+"="+Uri.encode(myconfig.key_array[i]);
            }
        }	//		if (force_smallonly==false) {

        // '&', '=', '?', '/' and ':' stay literal, so the query keeps its structure. '%' is also
        // left alone, so the values encoded one by one above are not encoded twice. Spaces and
        // quotes become %XX, which keeps the JavaScript string literal built below well formed.
        husk_body=Uri.encode(husk_body,"@#&=*+-_.,:!?()/~'%");

        if (qr_flag) {
            Dialog dialog = new Dialog(getActivity());
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            final View item = inflater.inflate(R.layout.helpdialog, null);
            dialog.setContentView(item);
            dialog.setTitle("Export Configuration");
            dialog.setCancelable(true);
            final WebView webview = (WebView)item.findViewById(R.id.myweb);
            // JavaScript must be on, because the page is driven by the javascript: URL loaded in
            // onPageFinished.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient(){

                public void onPageFinished(WebView view, String  url){
                    Log.d("telnet", "doit");

                    // Calls the page's onscan function with the finished URL as a quoted string
                    // argument, once qr.htm has loaded.
                    String myurl ="onscan(\""+husk_body+"\")";

                    webview.loadUrl("javascript:"+myurl);
                }
            });
            // Loading the bundled page is what triggers onPageFinished above. The dialog is shown
            // straight away and the code appears once the script has run.
            webview.loadUrl("file:///android_asset/qr.htm");

            dialog.show();
        }
        else
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");

            // The recipient list holds a single empty address. The subject is preset and the body
            // is the encoded URL.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Example Telnet for Android configuration");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, husk_body);
            // The chooser lets the user pick a mail app. If no activity can handle the intent,
            // ActivityNotFoundException is caught and only a toast is shown.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Encodes a flag as "1" for true and "0" for false, which is the form every boolean takes in
     * the export URL.
     */
    String return_boolean(boolean bb)
    {
        if (bb) return ("1");
        else return ("0");
    }

    void do_help()
    {

        // Reuses the helpdialog layout that the QR export also uses. JavaScript is not enabled
        // here, so the help page is shown as static HTML.
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        final View item = inflater.inflate(R.layout.helpdialog, null);
        dialog.setContentView(item);
        dialog.setTitle("Help");
        dialog.setCancelable(true);
        WebView webview = (WebView)item.findViewById(R.id.myweb);
        webview.loadUrl("file:///android_asset/helpconfig.htm");

        dialog.show();
    }


    private void do_deleteall()
    {
        // Only the neutral "Yes" button deletes. It clears all hosts, saves, then reloads iplist
        // and replaces the adapter so that the list shows the empty state at once.
        new AlertDialog.Builder(getActivity())
                .setTitle("Warning")
                .setMessage("Do you really want to delete all elements in the list ?")

                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myconfig.delete_all();
                        myconfig.save_registry(getActivity());
                        iplist=myconfig.load_iplist_advanced();
                        iplistarray adapter= new iplistarray(getActivity(), iplist);
                        listView = (ListView)rootView.findViewById(R.id.ListView1);
                        listView.setAdapter(adapter);


                        return;

                    }

                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel dialog
                    }
                }).show();

    }
    private void do_sort()
    {
        // Sorts the filled hosts in place by ip, saves the result and rebuilds the list.
        long temp_nr1=0;
        boolean iteration=true;
        int cnt=0;
        // Counts the slots across all MAX_HOSTS that hold a non-empty ip. Null ips are skipped
        // rather than counted.
        for (int t=0; t <myconfig.MAX_HOSTS;t++)
        {
            if (myconfig.hostary[t].ip==null) continue;;
            if (myconfig.hostary[t].ip.length() >0) cnt++;

        }

        // Only the first cnt slots are sorted. This relies on every filled entry sitting at the
        // front of hostary and having an ip set, since each of their ips is read.
        if (cnt <=1) return;

        // bubble sort, restarting after each swap
        while(iteration)
        {
            iteration=false;
            // The inner scan stops at the first swap, and the while loop starts again from index
            // 0. Sorting ends after a full pass with no swap.
            for (int t=0; iteration==false && t <cnt-1;t++)
            {

                // Only when both entries are dotted numbers are they compared as addresses.
                // Otherwise String.compareTo is used, and since digits sort before letters, an
                // address always sorts before a name that starts with a letter.
                if (myconfig.hostary[t].ip.matches("\\d+(\\.\\d+)*") &&
                        myconfig.hostary[t+1].ip.matches("\\d+(\\.\\d+)*"))
                {
                    // compare dotted IP addresses numerically
                    String[] octets = myconfig.hostary[t].ip.split("\\.");

                    temp_nr1=0;
                    for (int i = 0;i<octets.length;i++)
                    {
                        temp_nr1+=  (long)((Integer.parseInt(octets[i])%256)*Math.pow(256,(3-i)));

                    }

                    String[] octets2 = myconfig.hostary[t+1].ip.split("\\.");

                    long temp_nr2=0;
                    for (int i = 0;i<octets2.length;i++)
                    {
                        temp_nr2+=  (long)((Integer.parseInt(octets2[i])%256)*Math.pow(256,(3-i)));

                    }


                    if (temp_nr1 > temp_nr2)
                    {
                        iteration=true;
                        //swap
                        dk.zalnonia.telnet.myconfig.host_list temp=dk.zalnonia.telnet.myconfig.hostary[t+1];
                        dk.zalnonia.telnet.myconfig.hostary[t+1]=dk.zalnonia.telnet.myconfig.hostary[t];
                        dk.zalnonia.telnet.myconfig.hostary[t]=temp;
                    }


                }	// if IP address

                else
                {


                    if (myconfig.hostary[t].ip.compareTo(myconfig.hostary[t+1].ip) >0 )
                    {
                        iteration=true;
                        //swap
                        dk.zalnonia.telnet.myconfig.host_list temp=dk.zalnonia.telnet.myconfig.hostary[t+1];
                        dk.zalnonia.telnet.myconfig.hostary[t+1]=dk.zalnonia.telnet.myconfig.hostary[t];
                        dk.zalnonia.telnet.myconfig.hostary[t]=temp;

                    }

                }
            }	// for loop
        }	// while loop

        // Persists the new order before iplist is rebuilt from hostary, so the list and storage
        // agree.
        myconfig.save_registry(getActivity());
        iplist=myconfig.load_iplist_advanced();
        iplistarray adapter= new iplistarray(getActivity(), iplist);
        listView = (ListView)rootView.findViewById(R.id.ListView1);
        listView.setAdapter(adapter);



    }


    private void do_add()
    {

        // Counts the slots with a non-empty ip. The new entry is edited at index cnt, which is the
        // first free slot only while the filled entries sit at the front of hostary.
        int cnt=0;
        int t;
        for (t=0; t <myconfig.MAX_HOSTS;t++)
        {
            if (myconfig.hostary[t].ip==null) continue;;
            if (myconfig.hostary[t].ip.length() >0) cnt++;

        }
        // With all MAX_HOSTS slots filled, no dialog is opened.
        if (cnt >=myconfig.MAX_HOSTS) {
            show_messagebox("No space for more devices");
            return;
        }

        showconfigDialog(cnt);

    }

    /**
     * Same information box as show_messagebox, used for export, import and connection messages.
     */
    private void show_message(String txt)
    {

        new AlertDialog.Builder(getActivity())
                .setTitle("Information")
                .setMessage(txt)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ok
                    }

                }).show();

    }

    /**
     * Request code given to ActivityCompat.requestPermissions. The result is delivered to the
     * activity with this code.
     */
    private static final int REQ_LOCAL_NETWORK = 12345;

    /**
     * Below API 37 no local-network permission exists, so the connection starts at once. With the
     * permission already granted it also starts at once. Otherwise only the system request is
     * shown. The result goes to the activity, not to this fragment, so make_connection2 is not
     * called from here on that path.
     */
    private void checkAndRequestLocalNetworkPermission() {
        if (Build.VERSION.SDK_INT < 37) {
            make_connection2(); // Not needed
            return;
        }

        // API 37+: run-time permission for local network access
        boolean granted = ContextCompat.checkSelfPermission(
                getActivity(), "android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED;

        if (granted==true) {
            Log.e("telnet","always granted ACCESS_LOCAL_NETWORK");
            make_connection2();
        }

        // If NOT granted, call the run-time API to show the dialog
        else {
            Log.e("telnet","Request the permission ACCESS_LOCAL_NETWORK");
            String[] permissions = {"android.permission.ACCESS_LOCAL_NETWORK"};
            ActivityCompat.requestPermissions(getActivity(), permissions, REQ_LOCAL_NETWORK);
        }

    }


    /**
     * Stores the chosen index first, because make_connection2 reads myconfig.param_my_session
     * rather than a parameter, and it may run later than this call.
     */
    private void make_connection(int n)
    {
        myconfig.param_my_session=n;
        checkAndRequestLocalNetworkPermission();
    }
    private void make_connection2()
    {
        // Saves the configuration before any check, so this happens even when no session is
        // started.
        myconfig.save_registry(getActivity());

        // The session must have a non-empty ip that is not the "New..." placeholder; otherwise
        // only a message is shown.
        if (myconfig.hostary[myconfig.param_my_session].ip.length() >0 && (!myconfig.hostary[myconfig.param_my_session].ip.startsWith("New...")))
        {
            // Telnet always copies the stored user and password into myhusk_user and
            // myhusk_password before starting the session activity.
            if (myconfig.hostary[myconfig.param_my_session].use_ssh==false) {

                // the session's auto login answers the prompts with these
                myconfig.myhusk_password=new String(myconfig.hostary[myconfig.param_my_session].password);
                myconfig.myhusk_user=new String(myconfig.hostary[myconfig.param_my_session].user);
                do_a_toast("Connecting...");
                Intent startSessionActivity = new Intent(getActivity(),
                        MySessionActivity.class);
                startActivityForResult(startSessionActivity, 0);

            }
            else {


                // SSH skips the prompt only when auto login is on and both the stored password and
                // the stored user are non-null and non-empty. Otherwise get_password asks for
                // them.
                if (myconfig.hostary[myconfig.param_my_session].password !=null && myconfig.hostary[myconfig.param_my_session].enable_auto_login==true
                        && myconfig.hostary[myconfig.param_my_session].password.length()!=0 &&
                        myconfig.hostary[myconfig.param_my_session].user !=null && myconfig.hostary[myconfig.param_my_session].user.length()!=0)
                {
                    myconfig.myhusk_password=new String(myconfig.hostary[myconfig.param_my_session].password);
                    myconfig.myhusk_user=new String(myconfig.hostary[myconfig.param_my_session].user);


                    do_a_toast("Connecting with SSH ...");
                    Intent startSessionActivity = new Intent(getActivity(),
                            MySessionActivity.class);
                    startActivityForResult(startSessionActivity, 0);

                }
                else
                {
                    get_password();
                }
            }

        }		else
        {
            show_message("An IP address has not been defined for this configuration. Use menu - configure.");
        }

    }
    /**
     * Asks for the SSH user and password in a dialog, then stores them in myhusk_user and
     * myhusk_password and starts the session.
     */
    private void get_password ()
    {

        // Cleared first, so that a cancelled dialog leaves no credentials from an earlier session.
        myconfig.myhusk_password=null;
        myconfig.myhusk_user=null;

        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputuser = new EditText(getActivity());
        final EditText inputpassword = new EditText(getActivity());
        TextView tv = new TextView(getActivity());
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText("Show password");

        // Switches the password field between plain text and masked input. Masked input is set as
        // the starting state below.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    inputpassword.setInputType(InputType.TYPE_CLASS_TEXT);
                else
                    inputpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        inputpassword.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tv.append(" ");
        inputuser.setHint("<user>");
        inputpassword.setHint("<password>");


        // Prefills the user from the stored entry when it has one. The password field always
        // starts empty.
        if (myconfig.hostary[myconfig.param_my_session].user !=null)
            inputuser.setText(myconfig.hostary[myconfig.param_my_session].user);

        layout.addView(inputuser);
        layout.addView(tv);

        layout.addView(inputpassword);
        layout.addView(checkBox);

        builder.setView(layout);

        builder.setTitle("SSH User/Password");

        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ok

                String value_username=inputuser.getText().toString().trim();
                String value_password=inputpassword.getText().toString().trim();

                // getText().toString() does not return null, so this branch runs even when both
                // fields were left empty.
                if (value_username!=null && value_password!=null)
                {

                    myconfig.myhusk_password=new String(value_password);
                    myconfig.myhusk_user=new String(value_username);

                    do_a_toast("Connecting...");
                    Intent startSessionActivity = new Intent(getActivity(),
                            MySessionActivity.class);

                    startActivityForResult(startSessionActivity, 0);

                    return;
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
                dialog.cancel();
            }
        });

        builder.show();



    }

    /**
     * Opens the edit dialog for hostary index i. show() only commits a fragment transaction, so
     * save_mother still runs before the dialog builds its view, and the dialog receives this
     * fragment and the index.
     */
    private void showconfigDialog(int i) {
        FragmentManager fm = getFragmentManager();
        iplistDialogFragment editNameDialogFragment = new iplistDialogFragment();
        editNameDialogFragment.setCancelable(true);
        editNameDialogFragment.setDialogTitle("Configure");
        editNameDialogFragment.show(fm, "input dialog");
        editNameDialogFragment.save_mother(this, i);
        return;

    }


    /**
     * Reloads the row strings and attaches a new adapter. Unlike the other refresh paths it does
     * not save, so hostary must already hold the wanted state.
     */
    public void onFinishInputDialog() {
        iplist=myconfig.load_iplist_advanced();
        iplistarray adapter= new iplistarray(getActivity(), iplist);
        listView = (ListView)rootView.findViewById(R.id.ListView1);
        listView.setAdapter(adapter);
    }

    /**
     * Moves one entry from index from to index to and shifts the entries in between by one place.
     * For example, from=1 and to=3 turn [A,B,C,D] into [A,C,D,B]. The moved entry is parked in
     * myconfig.tmphostary during the shift.
     */
    private TouchInterceptor.DropListener mDropListener =
        new TouchInterceptor.DropListener() {
            public void drop(int from, int to) {
                if (from == to) return;

                // The step is +1 when moving down the list and -1 when moving up, so the loop
                // copies each neighbour one place back toward from.
                int c = from < to ? +1 : -1;

                myconfig.tmphostary=myconfig.hostary[from];

                // shift the entries between from and to one step towards from
                while (from !=to)
                {
                    myconfig.hostary[from]=myconfig.hostary[from+c];
                    from+=c;
                }

                myconfig.hostary[to]=myconfig.tmphostary;
                // Saves the new order and then rebuilds the adapter, so the dropped row appears in
                // its new place.
                myconfig.save_registry(getActivity());

                iplist=myconfig.load_iplist_advanced();

                iplistarray adapter= new iplistarray(getActivity(), iplist);
                listView = (ListView)rootView.findViewById(R.id.ListView1);
                listView.setAdapter(adapter);

            }
        };



    /**
     * Information box with a single Ok button that only closes it. It is used for the camera and
     * capacity messages.
     */
    void show_messagebox(String text)
    {

        new AlertDialog.Builder(getActivity())
                .setTitle("Information")
                .setMessage(text)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ok
                    }

                }).show();



    }

}
