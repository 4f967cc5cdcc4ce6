/*
 * Drives the main screen of a terminal client. It loads saved settings into the shared myconfig
 * state, overlays values pushed by a device-management system or imported from a VIEW link, and
 * saves them. It turns connect-list selections into detail fragments beside the list or into a
 * separate activity. onCreate loads the registry before the restriction passes in onStart and
 * onResume read and overwrite myconfig; onStart and onStop register and unregister the
 * restriction-change receiver in pairs. The n_flag and ignore_resume_flag pair, set across
 * onItemSelected, onResume and onStop, keeps onResume's automatic session start from repeating
 * when the user returns from a screen this activity opened.
 */
package dk.zalnonia.telnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belvomex.capture.android.Capture;

/**
 * Main activity showing the connect list. In two-pane mode the content for a selected item is shown beside the list;
 * otherwise a {@link phoneActivity} is started for the selected item.
 * <p>
 * This activity implements the {@link ConnectListFragment.Callbacks} interface to listen for item selections.
 */
public class MainActivity extends FragmentActivity implements ConnectListFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    private final static boolean DEBUG = false;


    void do_help() {
        Dialog dialog1 = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog, null);
        WebView view = (WebView) layout.findViewById(R.id.myweb);
        dialog1.setContentView(layout);
        dialog1.setTitle("Help");
        dialog1.setCancelable(true);
        view.loadUrl("file:///android_asset/helpquick.htm");
        dialog1.show();
    }



    /**
     * Builds a receiver for the system broadcast sent when managed app restrictions change, keeps
     * it in myconfig so onStop can find and unregister it, and registers it with this activity.
     * Each broadcast shows a notice and reruns resolveRestrictions, so new values take effect
     * without a restart. onStart calls this after its first resolveRestrictions pass; onStop nulls
     * the field, so each onStart creates a fresh receiver.
     */
    private void make_restriction_listener() {
        System.out.println("tn5250:  make_restriction_listener");
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        myconfig.restriction_modtager = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("tn5250: RESTRICTION change received");
                Toast.makeText(getBaseContext(),"TN5250 configuration has been changed from a MDM system (Your system administrator!)",Toast.LENGTH_LONG).show();
                resolveRestrictions();
            }
        };
        registerReceiver(myconfig.restriction_modtager,filter);
    }

    /**
     * Reads the managed configuration bundle and copies each present key into myconfig, then saves
     * through save_registry when some value marked the settings. Values for host entry 0 are
     * gathered in locals first and applied only when a non-empty ip key arrives, so a port or
     * username pushed without an ip has no effect. Runs from onStart, onResume and the restriction
     * receiver, and does nothing when myconfig.param_mdm is false.
     */
    protected void resolveRestrictions() {
        System.out.println("tn5250: resolveRestrictions");
        RestrictionsManager rest = (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The service is looked up before this check, but the bundle is only read when device
        // management is enabled in the settings.
        if (myconfig.param_mdm==false) return; // not allowed
        Bundle appRestrictions = rest.getApplicationRestrictions();

        // save_flag decides whether save_registry runs at the end, hostchange gates the host-entry
        // block, and save_license triggers check_license.
        boolean save_flag=false;
        boolean hostchange=false;
        boolean save_license=false;
        String user="";
        String termtype="";
        String alias_name="";
        String searchuser="";
        String searchpassword="";


        String password="";
        int port=0;
        boolean bret;

        boolean use_ssh=false;
        boolean enable_auto_login=false;
        boolean cr_to_crlf=false;
        boolean param_8bit=false;
        boolean param_local_echo=false;
        String enq_text="";
        // Unlike the other host booleans this defaults to true. When an ip is pushed without a
        // keepalive key, the host still gets keepalive on, while ssh, autologin, CR to CRLF, 8-bit
        // and local echo are reset to false.
        boolean keepalive=true; // always on default


        String s;

        // The key's presence marks the settings for saving and for a license check even when its
        // value is empty or null; only a non-empty value replaces the stored key.
        if (appRestrictions.containsKey("licensekey")) {
            s=appRestrictions.getString("licensekey");
            if (s != null && s.length() > 0)
                myconfig.param_licensekey=s;
            save_flag=true;
            save_license=true;
        }
        if (appRestrictions.containsKey("licensename")) {
            s=appRestrictions.getString("licensename");
            if (s != null && s.length() > 0)
                myconfig.param_licensename=s;
            save_flag=true;
            save_license=true;
        }


        // A non-empty ip is the only trigger for hostchange; an empty or null ip leaves entry 0,
        // and every host field staged below, untouched.
        if (appRestrictions.containsKey("ip")) {
            String ip=appRestrictions.getString("ip");
            // Logs the raw ip and its length, with 0 standing for a null value.
            System.out.println("IP TEST "+ip+"  "+(ip != null ? ip.length() : 0));
            if (ip != null && ip.length() > 0) {
                myconfig.hostary[0].ip = appRestrictions.getString("ip");
                hostchange=true;
            }
        }


        // Host fields are only staged here and reach hostary[0] in the hostchange block near the
        // end. Bundle.getInt returns 0 when the value is not an int, and a port of 0 keeps the
        // stored port.
        if (appRestrictions.containsKey("port"))
            port=appRestrictions.getInt("port");

        if (appRestrictions.containsKey("username"))
            user=appRestrictions.getString("username");

        if (appRestrictions.containsKey("termtype"))
            termtype=appRestrictions.getString("termtype");

        if (appRestrictions.containsKey("password"))
            password=appRestrictions.getString("password");

        if (appRestrictions.containsKey("searchuser"))
            searchuser=appRestrictions.getString("searchuser");

        if (appRestrictions.containsKey("searchpassword"))
            searchpassword=appRestrictions.getString("searchpassword");

        if (appRestrictions.containsKey("aliasname"))
            alias_name=appRestrictions.getString("aliasname");



        if (appRestrictions.containsKey("autologin"))
            enable_auto_login=appRestrictions.getBoolean("autologin");

        if (appRestrictions.containsKey("crlf"))
            cr_to_crlf=appRestrictions.getBoolean("crlf");

        if (appRestrictions.containsKey("bit8"))
            param_8bit=appRestrictions.getBoolean("bit8");

        if (appRestrictions.containsKey("localecho"))
            param_local_echo=appRestrictions.getBoolean("localecho");

        if (appRestrictions.containsKey("answerback"))
            enq_text=appRestrictions.getString("answerback");

        if (appRestrictions.containsKey("ssh"))
            use_ssh=appRestrictions.getBoolean("ssh");

        if (appRestrictions.containsKey("keepalive"))
            keepalive=appRestrictions.getBoolean("keepalive");







        // From here on, each present key is written straight to myconfig and marks the settings
        // for saving, whether or not hostchange is set.
        if (appRestrictions.containsKey("fixedfont")) {
            bret=appRestrictions.getBoolean("fixedfont");
            myconfig.param_fixedfont=bret;
            save_flag=true;
        }

        if (appRestrictions.containsKey("fixedfontsize")) {
            // Read with getInt, so a value stored under another type yields 0.
            myconfig.param_fixed_font_size=appRestrictions.getInt("fixedfontsize");
            save_flag=true;
        }



        if (appRestrictions.containsKey("lockscreen")) {
            bret=appRestrictions.getBoolean("lockscreen");
            myconfig.lockscreen=bret;
            save_flag=true;
        }

        // The fullheight key is stored in param_pzoom, the same field the fullheight link
        // parameter sets in do_import.
        if (appRestrictions.containsKey("fullheight")) {
            bret=appRestrictions.getBoolean("fullheight");
            myconfig.param_pzoom = bret;
            save_flag=true;
        }

        if (appRestrictions.containsKey("bell")) {
            bret=appRestrictions.getBoolean("bell");

            myconfig.param_bell= bret;
            save_flag=true;
        }


        if (appRestrictions.containsKey("applicationmode")) {
            bret=appRestrictions.getBoolean("applicationmode");
            myconfig.param_application_mode = bret;
            save_flag=true;
        }


        if (appRestrictions.containsKey("showip")) {
            bret=appRestrictions.getBoolean("showip");
            myconfig.param_show_ip = bret;
            save_flag=true;
        }

        if (appRestrictions.containsKey("belvomex")) {
            bret=appRestrictions.getBoolean("belvomex");
            myconfig.param_belvomex = bret;
            save_flag=true;
        }

        if (appRestrictions.containsKey("barcodeenter")) {
            bret=appRestrictions.getBoolean("barcodeenter");
            myconfig.param_barcode_enter = bret;
            save_flag=true;
        }


        // The barcodenext key sets param_barcode_tab, the field the barcodetab link parameter also
        // sets.
        if (appRestrictions.containsKey("barcodenext")) {
            bret=appRestrictions.getBoolean("barcodenext");
            myconfig.param_barcode_tab = bret;
            save_flag=true;
        }


        if (appRestrictions.containsKey("displayon")) {
            bret=appRestrictions.getBoolean("displayon");
            myconfig.param_screenon = bret;
            save_flag=true;
        }


        if (appRestrictions.containsKey("confirmclose")) {
            bret=appRestrictions.getBoolean("confirmclose");
            myconfig.param_confirmexit = bret;
            save_flag=true;
        }




        if (appRestrictions.containsKey("connectauto")) {
            bret=appRestrictions.getBoolean("connectauto");
            myconfig.param_autoconnect = bret;
            save_flag=true;
        }

        if (appRestrictions.containsKey("autokeyboard")) {
            bret=appRestrictions.getBoolean("autokeyboard");
            myconfig.param_autokeyboard = bret;
            save_flag=true;
        }

        // A lock password set by hand on the device wins: while manuel_lock_password is true the
        // pushed value is ignored. Otherwise the string replaces locked_string; a non-empty one
        // locks the configuration and an empty one unlocks it, so pushing "" clears is_locked.
        if (appRestrictions.containsKey("lockpassword") && myconfig.manuel_lock_password==false) {
            s=appRestrictions.getString("lockpassword");
            myconfig.locked_string = s;
            if (s.length() > 0)
                myconfig.is_locked = true;
            else
                myconfig.is_locked = false;
            System.out.println("tn5250: RESTRICTIONTEST "+myconfig.is_locked);
            save_flag=true;
        }

        //-------------------------------------------------------------------------------
        // MDM keys
        //-------------------------------------------------------------------------------




        if (appRestrictions.containsKey("keydel"))
            myconfig.key_array[tnvt.KEY_DEL]= appRestrictions.getString("keydel");

        // Each keyNNN restriction replaces one entry of key_array, indexed by a tnvt key constant.
        // These assignments do not set save_flag, so they are saved only when another key in the
        // same pass marked the settings; otherwise they stay in memory until the next save.
        if (appRestrictions.containsKey("keypf1"))
            myconfig.key_array[tnvt.KEY_PF1]= appRestrictions.getString("keypf1");

        if (appRestrictions.containsKey("keypf2"))
            myconfig.key_array[tnvt.KEY_PF2]= appRestrictions.getString("keypf2");

        if (appRestrictions.containsKey("keypf3"))
            myconfig.key_array[tnvt.KEY_PF3]= appRestrictions.getString("keypf3");

        if (appRestrictions.containsKey("keypf4"))
            myconfig.key_array[tnvt.KEY_PF4]= appRestrictions.getString("keypf4");


        if (appRestrictions.containsKey("keyf1"))
            myconfig.key_array[tnvt.KEY_F1]= appRestrictions.getString("keyf1");

        if (appRestrictions.containsKey("keyf2"))
            myconfig.key_array[tnvt.KEY_F2]= appRestrictions.getString("keyf2");

        if (appRestrictions.containsKey("keyf3"))
            myconfig.key_array[tnvt.KEY_F3]= appRestrictions.getString("keyf3");

        if (appRestrictions.containsKey("keyf4"))
            myconfig.key_array[tnvt.KEY_F4]= appRestrictions.getString("keyf4");

        if (appRestrictions.containsKey("keyf5"))
            myconfig.key_array[tnvt.KEY_F5]= appRestrictions.getString("keyf5");

        if (appRestrictions.containsKey("keyf6"))
            myconfig.key_array[tnvt.KEY_F6]= appRestrictions.getString("keyf6");

        if (appRestrictions.containsKey("keyf7"))
            myconfig.key_array[tnvt.KEY_F7]= appRestrictions.getString("keyf7");

        if (appRestrictions.containsKey("keyf8"))
            myconfig.key_array[tnvt.KEY_F8]= appRestrictions.getString("keyf8");


        if (appRestrictions.containsKey("keyf9"))
            myconfig.key_array[tnvt.KEY_F9]= appRestrictions.getString("keyf9");

        if (appRestrictions.containsKey("keyf10"))
            myconfig.key_array[tnvt.KEY_F10]= appRestrictions.getString("keyf10");

        if (appRestrictions.containsKey("keyf11"))
            myconfig.key_array[tnvt.KEY_F11]= appRestrictions.getString("keyf11");

        if (appRestrictions.containsKey("keyf12"))
            myconfig.key_array[tnvt.KEY_F12]= appRestrictions.getString("keyf12");


        if (appRestrictions.containsKey("keyf13"))
            myconfig.key_array[tnvt.KEY_F13]= appRestrictions.getString("keyf13");

        if (appRestrictions.containsKey("keyf14"))
            myconfig.key_array[tnvt.KEY_F14]= appRestrictions.getString("keyf14");

        if (appRestrictions.containsKey("keyf15"))
            myconfig.key_array[tnvt.KEY_F15]= appRestrictions.getString("keyf15");

        if (appRestrictions.containsKey("keyf16"))
            myconfig.key_array[tnvt.KEY_F16]= appRestrictions.getString("keyf16");

        if (appRestrictions.containsKey("keyf17"))
            myconfig.key_array[tnvt.KEY_F17]= appRestrictions.getString("keyf17");

        if (appRestrictions.containsKey("keyf18"))
            myconfig.key_array[tnvt.KEY_F18]= appRestrictions.getString("keyf18");

        if (appRestrictions.containsKey("keyf19"))
            myconfig.key_array[tnvt.KEY_F19]= appRestrictions.getString("keyf19");

        if (appRestrictions.containsKey("keyf20"))
            myconfig.key_array[tnvt.KEY_F20]= appRestrictions.getString("keyf20");


        if (appRestrictions.containsKey("keyhome"))
            myconfig.key_array[tnvt.KEY_HOME]= appRestrictions.getString("keyhome");

        if (appRestrictions.containsKey("keyend"))
            myconfig.key_array[tnvt.KEY_END]= appRestrictions.getString("keyend");

        if (appRestrictions.containsKey("keypgup"))
            myconfig.key_array[tnvt.KEY_PGUP]= appRestrictions.getString("keypgup");

        if (appRestrictions.containsKey("keypgdn"))
            myconfig.key_array[tnvt.KEY_PGDN]= appRestrictions.getString("keypgdn");

        if (appRestrictions.containsKey("keyinsert"))
            myconfig.key_array[tnvt.KEY_INSERT]= appRestrictions.getString("keyinsert");


        if (appRestrictions.containsKey("keytab"))
            myconfig.key_array[tnvt.KEY_TAB]= appRestrictions.getString("keytab");

        if (appRestrictions.containsKey("keyesc"))
            myconfig.key_array[tnvt.KEY_ESC]= appRestrictions.getString("keyesc");

        if (appRestrictions.containsKey("keydelete"))
            myconfig.key_array[tnvt.KEY_DELETE]= appRestrictions.getString("keydelete");

        // The arrow keys map to KEY_UP, KEY_DOWN, KEY_RIGHT and KEY_LEFT respectively.
        if (appRestrictions.containsKey("keyarrowup"))
            myconfig.key_array[tnvt.KEY_UP]= appRestrictions.getString("keyarrowup");
        if (appRestrictions.containsKey("keyarrowdown"))
            myconfig.key_array[tnvt.KEY_DOWN]= appRestrictions.getString("keyarrowdown");

        if (appRestrictions.containsKey("keyarrowright"))
            myconfig.key_array[tnvt.KEY_RIGHT]= appRestrictions.getString("keyarrowright");
        if (appRestrictions.containsKey("keyarrowleft"))
            myconfig.key_array[tnvt.KEY_LEFT]= appRestrictions.getString("keyarrowleft");



        // colors are given as hex RGB, stored with full alpha
        if (appRestrictions.containsKey("colorbg")) {
            // Parsed as base 16, then 0x1000000 is subtracted; in 32-bit two's complement this
            // turns 0x00RRGGBB into 0xFFRRGGBB. For example "FFFFFF" gives 16777215 - 16777216 =
            // -1, opaque white, and "000000" gives -16777216, opaque black. A value that is not
            // hex makes parseInt throw NumberFormatException out of this method.
            String s1=appRestrictions.getString("colorbg");
            myconfig.param_color_bg=Integer.parseInt(s1, 16) - 16777216;
        }
        // Same hex-to-opaque conversion, stored as the foreground color. Like the key mappings,
        // none of the color keys set save_flag.
        if (appRestrictions.containsKey("colortext")) {
            String s1=appRestrictions.getString("colortext");
            myconfig.param_color_fg=Integer.parseInt(s1, 16) - 16777216;
        }
        if (appRestrictions.containsKey("colorborder")) {
            String s1=appRestrictions.getString("colorborder");
            myconfig.param_color_border=Integer.parseInt(s1, 16) - 16777216;
        }
        if (appRestrictions.containsKey("colorbutton")) {
            String s1=appRestrictions.getString("colorbutton");
            myconfig.param_color_button=Integer.parseInt(s1, 16) - 16777216;
        }
        if (appRestrictions.containsKey("colorcursor")) {
            String s1=appRestrictions.getString("colorcursor");
            myconfig.param_color_cursor=Integer.parseInt(s1, 16) - 16777216;
        }
        if (appRestrictions.containsKey("colorbold")) {
            String s1=appRestrictions.getString("colorbold");
            myconfig.param_color_bold=Integer.parseInt(s1, 16) - 16777216;
        }
        if (appRestrictions.containsKey("colorselect")) {
            String s1=appRestrictions.getString("colorselect");
            myconfig.param_color_select=Integer.parseInt(s1, 16) - 16777216;
        }



        // Applies the staged host values to entry 0. String fields overwrite only when non-empty,
        // and port only when non-zero, so a missing key keeps the stored value. The six booleans
        // are always written and take their defaults when their keys were absent. For example, ip
        // plus port 23 with no other keys sets the port to "23", turns ssh off and keepalive on.
        if (hostchange) {
            if (port!=0)
                myconfig.hostary[0].port=""+port;
            if (alias_name.length()>0)
                myconfig.hostary[0].name=alias_name;
            if (user.length()>0)
                myconfig.hostary[0].user=user;
            if (termtype.length()>0)
                myconfig.hostary[0].termtype=termtype;
            if (password.length()>0)
                myconfig.hostary[0].password=password;
            if (enq_text.length()>0)
                myconfig.hostary[0].enq_text=enq_text;
            if (searchuser.length()>0)
                myconfig.hostary[0].s_user=searchuser;
            if (searchpassword.length()>0)
                myconfig.hostary[0].s_password=searchpassword;


            myconfig.hostary[0].use_ssh=use_ssh;
            myconfig.hostary[0].enable_auto_login=enable_auto_login;
            myconfig.hostary[0].param_local_echo=param_local_echo;
            myconfig.hostary[0].keepalive=keepalive;
            myconfig.hostary[0].cr_to_crlf=cr_to_crlf;
            myconfig.hostary[0].param_8bit=param_8bit;
            save_flag=true;
        }

        // check_license runs after both license fields are updated, so it sees the pushed name and
        // key together.
        if (save_license)
            myconfig.check_license();

        // One save covers every marked change from this pass.
        if (save_flag) {
            myconfig.save_registry(this);
        }

    }


    @Override
    protected void onStart() {
            // Records whether any camera exists, applies the current restrictions, then registers
            // for later changes. onStop undoes the registration, so the receiver is only active
            // between onStart and onStop.
            super.onStart();
            myconfig.has_camera = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            resolveRestrictions();
            make_restriction_listener();
        }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check and reset keep unregisterReceiver from running twice for one
        // registration, which Android rejects with an IllegalArgumentException.
        if (myconfig.restriction_modtager != null) {
            unregisterReceiver(myconfig.restriction_modtager);
            myconfig.restriction_modtager = null;
        }

        // Carries n_flag over into ignore_resume_flag. If this stop happened because the activity
        // opened a session or a selected item, the next onResume skips the automatic connect;
        // n_flag then starts again from false.
        if (myconfig.n_flag) myconfig.ignore_resume_flag = true;
        else myconfig.ignore_resume_flag = false;
        myconfig.n_flag = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restrictions are reapplied on every resume, so values changed while another screen was
        // in front are in place before the auto-connect check reads them.
        resolveRestrictions();
        myconfig.n_flag = false;
        // Auto-connect runs only when the previous stop was not caused by this activity's own
        // navigation, auto-connect is enabled, and the current session's ip does not start with
        // "New...". Trace: the first resume connects and sets n_flag; onStop copies it into
        // ignore_resume_flag; returning from the session skips the connect; the next stop resets
        // the flag, so the following resume connects again.
        if (myconfig.ignore_resume_flag==false && myconfig.param_autoconnect && myconfig.hostary[myconfig.param_my_session].ip.startsWith("New...") == false) {


            // The current host's password and user are copied into myhusk_password and myhusk_user
            // before the session activity starts.
            myconfig.myhusk_password=new String(myconfig.hostary[myconfig.param_my_session].password);
            myconfig.myhusk_user=new String(myconfig.hostary[myconfig.param_my_session].user);

            // Both flags are set before the session starts, so the onStop that follows records
            // this navigation and the resume on return does not reconnect.
            myconfig.ignore_resume_flag = true;
            myconfig.n_flag = true;
            // Outside the store build the license is checked on each auto-connect, and a failed
            // check switches on is_lite2 before the session starts.
            if (myconfig.is_google_store==false)
                if (myconfig.check_license() == false)
                    myconfig.is_lite2 = true;
            Intent myIntent = new Intent(MainActivity.this, MySessionActivity.class);
            startActivityForResult(myIntent, 0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags start cleared, so the first onResume may auto-connect.
        myconfig.n_flag = false;
        myconfig.ignore_resume_flag = false;
        setContentView(R.layout.main);


        // Initializes the Capture library for the application context with its logging turned off.
        Capture.builder(getApplicationContext()).enableLogging(false).build();


        // Always marked as a tablet here, whatever the screen.
        myconfig.is_tablet = true;

        // Settings are loaded before the license check below and before onStart and onResume apply
        // restrictions over them.
        myconfig.load_registry(this.getBaseContext(),true);

        // In the store build, a stored lite state is lifted once check_license succeeds. Setting
        // is_lite2 on a failed check happens in onResume and onItemSelected, and only outside the
        // store build.
        if (myconfig.is_google_store)
            if (myconfig.is_lite2)
                if (myconfig.check_license())
                    myconfig.is_lite2 = false;

        setTitle("Demo Telnet");


        if (findViewById(R.id.connect_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ConnectListFragment) getSupportFragmentManager().findFragmentById(R.id.connect_list)).setActivateOnItemClick(true);
        }


        // A VIEW intent carries a configuration link, and its data Uri is what do_import reads.
        Intent intent = getIntent();
        String action = intent.getAction();


        // a locked configuration is not overwritten: the link gets the lock's message, as Configure does
        if (Intent.ACTION_VIEW.equals(action) && myconfig.is_locked) lock_message();
        else if (Intent.ACTION_VIEW.equals(action)) {
            // Kept as a final local so the anonymous listener can pass the activity as the context
            // that do_import saves through and shows its dialog on.
            final MainActivity activity = this;
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Do you want to import a configuration, and overwrite any existing data")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // getIntent() is read when the button is pressed, so it returns the
                            // intent current at that moment.
                            do_import(getIntent().getData(), activity);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // do nothing
                        }
                    })
                    .show();


        }

        // The background service is started on every onCreate, after the import prompt has been
        // shown.
        do_service_setup();
    }

    /**
     * Sets keepaliveintent_flag before starting myService; onDestroy clears it. On Android 8.0 and
     * later startForegroundService is used, because the platform restricts background service
     * starts there; it obliges the service to call startForeground shortly after it starts.
     */
    private void do_service_setup() {
        myconfig.keepaliveintent_flag = true;
        Intent intent1 = new Intent(getApplicationContext(), myService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent1);
        } else {
            startService(intent1);
        }
    }


    @Override
    public void onDestroy() {
        Log.e("onDestroy", "onDestroy in mainactivity");
        // Clears the flag set in do_service_setup; the service itself is not stopped here.
        myconfig.keepaliveintent_flag = false;
        super.onDestroy();
    }

    /**
     * Reads a link flag: the result is true only when the text starts with "1" or "true",
     * case-sensitively. So "1", "10" and "trueish" give true, while "TRUE", "yes" and "0" give
     * false. The text must be non-null; do_import checks that before each call.
     */
    public static boolean make_boolean(String s) {
        boolean flag = false;
        if (s.startsWith("1")) flag = true;
        if (s.startsWith("true")) flag = true;
        return flag;
    }


    // a number from the URL; a value that is no decimal number leaves the setting as it was
    static int make_int(String s, int old) {
        // Decimal only: "12" returns 12 and "-1" returns -1, while "FF", "0xFF" or "12.5" return
        // old unchanged.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /**
     * Copies query parameters from a configuration link into host entry 0 and the global settings,
     * saves everything with save_registry, and confirms with a dialog on yourcontext. That context
     * must be able to show dialogs, as the activity passed from onCreate can. An absent or empty
     * parameter leaves its setting unchanged, with password the one exception.
     */
    public static void do_import(Uri uri, Context yourcontext) {
        String s;

        s = uri.getQueryParameter("ip");
        if (s != null && s.length()>0)
            myconfig.hostary[0].ip=s;

        s = uri.getQueryParameter("name");
        if (s != null && s.length()>0)
            myconfig.hostary[0].name=s;

        s = uri.getQueryParameter("port");
        if (s != null && s.length()>0)
            myconfig.hostary[0].port=s;

        s = uri.getQueryParameter("suser");
        if (s != null && s.length()>0)
            myconfig.hostary[0].s_user=s;

        s = uri.getQueryParameter("spassword");
        if (s != null && s.length()>0)
            myconfig.hostary[0].s_password=s;

        s = uri.getQueryParameter("termtype");
        if (s != null && s.length()>0)
            myconfig.hostary[0].termtype=s;

        s = uri.getQueryParameter("enqtext");
        if (s != null && s.length()>0)
            myconfig.hostary[0].enq_text=s;

        // Any non-empty lock value locks the configuration with that text; a link can set a lock
        // but not remove one.
        s = uri.getQueryParameter("lock");
        if (s != null && s.length()>0) {
            myconfig.locked_string=s;
            myconfig.is_locked=true;
        }


        s = uri.getQueryParameter("licensename");
        if (s != null && s.length()>0)
            myconfig.param_licensename = s;

        s = uri.getQueryParameter("licensekey");
        if (s != null && s.length()>0)
            myconfig.param_licensekey = s;

        s = uri.getQueryParameter("user");
        if (s != null && s.length()>0)
            myconfig.hostary[0].user=s;

        // The password is cleared before it is read, so a link without a password parameter
        // removes the stored password of entry 0, unlike every other field.
        myconfig.hostary[0].password="";
        s = uri.getQueryParameter("password");
        if (s != null && s.length()>0)
            myconfig.hostary[0].password=s;

        s = uri.getQueryParameter("autologin");
        if (s != null && s.length()>0)
            myconfig.hostary[0].enable_auto_login= make_boolean(s);

        s = uri.getQueryParameter("8bit");
        if (s != null && s.length()>0)
            myconfig.hostary[0].param_8bit= make_boolean(s);

        s = uri.getQueryParameter("ssh");
        if (s != null && s.length()>0)
            myconfig.hostary[0].use_ssh= make_boolean(s);

        s = uri.getQueryParameter("crtocrlf");
        if (s != null && s.length()>0)
            myconfig.hostary[0].cr_to_crlf= make_boolean(s);

        // Parsed as a decimal int; a non-numeric value keeps the current param_1250.
        s = uri.getQueryParameter("c1250");
        if (s != null && s.length()>0)
            myconfig.hostary[0].param_1250 = make_int(s, myconfig.hostary[0].param_1250);


        s = uri.getQueryParameter("localecho");
        if (s != null && s.length()>0)
            myconfig.hostary[0].param_local_echo= make_boolean(s);


        s = uri.getQueryParameter("keepalive");
        if (s != null && s.length()>0)
            myconfig.hostary[0].keepalive= make_boolean(s);


        // Scroll speed, like banner speed below, is stored as raw text without any number check.
        s = uri.getQueryParameter("scrollspeed");
        if (s != null && s.length()>0)
            myconfig.param_scroll_speed = s;

        s = uri.getQueryParameter("autoconnect");
        if (s != null && s.length()>0)
            myconfig.param_autoconnect = make_boolean(s);

        s = uri.getQueryParameter("autokeyboard");
        if (s != null && s.length()>0)
            myconfig.param_autokeyboard = make_boolean(s);

        s = uri.getQueryParameter("confirmexit");
        if (s != null && s.length()>0)
            myconfig.param_confirmexit = make_boolean(s);

        s = uri.getQueryParameter("lockscreen");
        if (s != null && s.length()>0)
            myconfig.lockscreen = make_boolean(s);

        s = uri.getQueryParameter("zxing");
        if (s != null && s.length()>0)
            myconfig.param_zxing = make_boolean(s);

        s = uri.getQueryParameter("belvomex");
        if (s != null && s.length()>0)
            myconfig.param_belvomex = make_boolean(s);

        s = uri.getQueryParameter("keybannerspeed");
        if (s != null && s.length()>0)
            myconfig.param_banner_speed = s;


        s = uri.getQueryParameter("keybanner2");
        if (s != null && s.length()>0)
            myconfig.param_key2 = make_boolean(s);


        s = uri.getQueryParameter("raw");
        if (s != null && s.length()>0)
            myconfig.param_raw_input= make_boolean(s);

        s = uri.getQueryParameter("ansi");
        if (s != null && s.length()>0)
            myconfig.param_ansi_color= make_boolean(s);


        // Colors in a link are decimal ints, unlike the hex strings of the managed color keys:
        // opaque white is "-1" here and "FFFFFF" there. A non-decimal value keeps the current
        // color.
        s = uri.getQueryParameter("colorbg");
        if (s != null && s.length()>0)
            myconfig.param_color_bg= make_int(s, myconfig.param_color_bg);

        s = uri.getQueryParameter("colorborder");
        if (s != null && s.length()>0)
            myconfig.param_color_border= make_int(s, myconfig.param_color_border);

        // colorfg sets the same field as the managed colortext key.
        s = uri.getQueryParameter("colorfg");
        if (s != null && s.length()>0)
            myconfig.param_color_fg= make_int(s, myconfig.param_color_fg);

        s = uri.getQueryParameter("colorbold");
        if (s != null && s.length()>0)
            myconfig.param_color_bold= make_int(s, myconfig.param_color_bold);

        s = uri.getQueryParameter("colorcursor");
        if (s != null && s.length()>0)
            myconfig.param_color_cursor= make_int(s, myconfig.param_color_cursor);

        s = uri.getQueryParameter("colorselect");
        if (s != null && s.length()>0)
            myconfig.param_color_select= make_int(s, myconfig.param_color_select);

        s = uri.getQueryParameter("colorbutton");
        if (s != null && s.length()>0)
            myconfig.param_color_button= make_int(s, myconfig.param_color_button);

        // fontsize sets param_fixed_font_size, the field the managed fixedfontsize key also sets.
        s = uri.getQueryParameter("fontsize");
        if (s != null && s.length()>0)
            myconfig.param_fixed_font_size = make_int(s, myconfig.param_fixed_font_size);


        s = uri.getQueryParameter("scrollscreen");
        if (s != null && s.length()>0)
            myconfig.scrollscreen = make_boolean(s);


        s = uri.getQueryParameter("telnetnego");
        if (s != null && s.length()>0)
            myconfig.negotiate_display = make_boolean(s);


        s = uri.getQueryParameter("bell");
        if (s != null && s.length()>0)
            myconfig.param_bell = make_boolean(s);

        s = uri.getQueryParameter("applicationmode");
        if (s != null && s.length()>0)
            myconfig.param_application_mode = make_boolean(s);

        s = uri.getQueryParameter("showip");
        if (s != null && s.length()>0)
            myconfig.param_show_ip = make_boolean(s);

        s = uri.getQueryParameter("wifilock");
        if (s != null && s.length()>0)
            myconfig.param_wifilock = make_boolean(s);

        s = uri.getQueryParameter("screenon");
        if (s != null && s.length()>0)
            myconfig.param_screenon = make_boolean(s);

        s = uri.getQueryParameter("barcodeenter");
        if (s != null && s.length()>0)
            myconfig.param_barcode_enter = make_boolean(s);

        s = uri.getQueryParameter("barcodetab");
        if (s != null && s.length()>0)
            myconfig.param_barcode_tab = make_boolean(s);


        s = uri.getQueryParameter("fixedfont");
        if (s != null && s.length()>0)
            myconfig.param_fixedfont = make_boolean(s);

        s = uri.getQueryParameter("portraitkeys");
        if (s != null && s.length()>0)
            myconfig.param_portrait_keys = make_boolean(s);

        s = uri.getQueryParameter("fullheight");
        if (s != null && s.length()>0)
            myconfig.param_pzoom = make_boolean(s);

        s = uri.getQueryParameter("bgrun");
        if (s != null && s.length()>0)
            myconfig.param_backgroundrun = make_boolean(s);




        // Button and menu texts are read by index, knap_a_0 up to one less than the array length.
        // The sizes of the myconfig arrays decide how many parameters are looked at, so higher
        // indexes in the link are ignored.
        for (int i = 0; i < myconfig.knap_a.length; i++) {
            s = uri.getQueryParameter("knap_a_" + i);
            if (s != null && s.length()>0)
                myconfig.knap_a[i] = s;
        }

        for (int i = 0; i < myconfig.knap_b.length; i++) {
            s = uri.getQueryParameter("knap_b_" + i);
            if (s != null && s.length()>0)
                myconfig.knap_b[i] = s;
        }

        for (int i = 0; i < myconfig.menu_a.length; i++) {
            s = uri.getQueryParameter("menu_" + i);
            if (s != null && s.length()>0)
                myconfig.menu_a[i] = s;
        }

        // Key mappings are named keydata_ followed by the numeric key index, for each index from
        // tnvt.KEY_F1 through tnvt.KEY_END inclusive; other key_array entries cannot be set from a
        // link.
        for (int i = tnvt.KEY_F1; i <= tnvt.KEY_END; i++) {
            s = uri.getQueryParameter("keydata_"+i);
            if (s != null && s.length()>0)
                myconfig.key_array[i] = s;
        }

        // Saved before the dialog is shown, so the import persists even if the dialog is never
        // dismissed.
        myconfig.save_registry(yourcontext);
        new AlertDialog.Builder(yourcontext)
                .setTitle("Information")
                .setMessage("Configuration has been loaded")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * Shows s in a plain information dialog whose single Ok button only closes it.
     */
    void show_message(String s)
    {
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage(s)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }



    /**
     * Callback method from {@link ConnectListFragment.Callbacks} indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {


        // Marks that the activity may be left through a selection, so a following onStop sets
        // ignore_resume_flag and the return does not auto-connect. It is set even for choices that
        // stay on this screen, such as help.
        myconfig.n_flag = true;



        // The item id is a decimal string. Cases 1, 2, 7 and 9 end at the shared replace below;
        // the other cases handle themselves and return.
        if (mTwoPane) {
        // In two-pane mode, show the detail view in this activity by
        // adding or replacing the detail fragment using a fragment transaction.


            switch (Integer.parseInt(id)) {
                // Cases 1 and 2 both show an iplistfragment and differ only in configure_flag,
                // false here and true for configure. Outside the store build, a failed license
                // check here switches on is_lite2.
                case 1:  //host
                    if (myconfig.is_google_store==false)
                        if (myconfig.check_license() == false) myconfig.is_lite2 = true;
                    myconfig.configure_flag = false;
                    myconfig.fragment = new iplistfragment();
                    break;
                case 2:  //configure
                    // Configure and settings are blocked while the configuration is locked; the
                    // lock message offers an unlock instead.
                    if (myconfig.is_locked) {
                        lock_message();
                        return;
                    }
                    myconfig.configure_flag = true;
                    myconfig.fragment = new iplistfragment();
                    break;

                case 3:  //my settings
                    if (myconfig.is_locked) {
                        lock_message();
                        return;
                    }
                    // Settings is a platform fragment shown through getFragmentManager, while the
                    // other panes are support fragments. Any support fragment is removed first, so
                    // only one of the two managers has a fragment in the detail container.
                    myconfig.nativeFragment = new Settingsfragment();
                    if (myconfig.fragment  != null) {
                        FragmentManager manager = getSupportFragmentManager();
                        Log.e("kim", "remove fragment");
                        manager.beginTransaction().remove(myconfig.fragment).commit();
                        myconfig.fragment  = null;
                    }
                    getFragmentManager().beginTransaction().replace(R.id.connect_detail_container, myconfig.nativeFragment).commit();
                    return;


                case 7:   //network status
                    myconfig.fragment = new netstatusfragment();
                    break;
                case 8: //help
                    do_help();
                    return;
                case 9:   //about
                    myconfig.fragment = new aboutfragment();
                    break;
                case 10: //lock / unlock
                    // Toggles the lock through myconfig and keeps the current pane.
                    myconfig.run_lock_unlock(this,false);
                    return;

                default:
                    return;
            }

            // The mirror of case 3: a platform settings fragment still in the container is removed
            // before the support fragment replaces it.
            if (myconfig.nativeFragment != null) {  // close if we have a native fragment
                Log.e("kim", "remove nativeFragment");
                getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
                myconfig.nativeFragment = null;
            }


            getSupportFragmentManager().beginTransaction().replace(R.id.connect_detail_container,myconfig.fragment).commit();



        }
        else {
            // In single-pane mode, simply start the detail activity for the selected item ID.
            Intent detailIntent = new Intent(this, phoneActivity.class);
            // The id string is passed unchanged as the item_id extra.
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);

        }


    }

    /**
     * Runs myconfig's unlock flow with this activity; the Unlock button of lock_message calls it.
     */
    private void run_unlock() {
        myconfig.run_unlock(this,false);

    }


    /**
     * Tells the user the configuration is locked, when Configure or Settings is chosen or a
     * configuration link arrives while locked. Unlock starts run_unlock, and Ok just closes the
     * dialog.
     */
    private void lock_message() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        alert_box.setTitle("Information");
        alert_box.setMessage("The configuration is locked.");

        alert_box.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                run_unlock();
            }
        });

        alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert_box.show();
    }

}
