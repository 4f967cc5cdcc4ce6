package dk.zalnonia.telnet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The app's one configuration. Every field is static, so that myconfig.x and config.x (after new myconfig())
 * see the same value.
 */
public class myconfig {

	public static final int MAX_HOSTS = 60;

	/**
	 * One configured host: address, login and the session settings that belong to it.
	 */
	public static class host_list {
		public String name = "";
		public String ip = "";
		public String port = "23";
		public String user = "";
		public String password = "";
		public String s_user = "";       // prompt that auto login answers with user
		public String s_password = "";   // prompt that auto login answers with password
		public String termtype = "vt220";
		public String enq_text = "";     // answerback
		public boolean use_ssh = false;
		public boolean enable_auto_login = false;
		public boolean param_local_echo = false;
		public boolean keepalive = true;
		public boolean cr_to_crlf = false;
		public boolean param_8bit = false;
		public int param_1250 = 0;       // position in R.array.codepage
	}

	public static host_list[] hostary = new host_list[MAX_HOSTS];
	public static host_list tmphostary = null;
	static {
		for (int i = 0; i < MAX_HOSTS; i++) hostary[i] = new host_list();
		hostary[0].ip = "New...";
	}

	// key definitions, indexed by tnvt's KEY_* codes
	public static String[] key_array = new String[66];
	// key banners: names of the keys, an "x" in front marks a key that is shown
	public static String[] knap_a = new String[0];
	public static String[] knap_b = new String[0];
	public static String[] menu_a = new String[0];

	// session
	public static int param_my_session = 0;
	public static String myhusk_user = "";
	public static String myhusk_password = "";

	// global settings
	public static boolean param_autoconnect = false;
	public static boolean param_autokeyboard = false;
	public static boolean param_confirmexit = false;
	public static boolean param_screenon = false;
	public static boolean param_wifilock = false;
	public static boolean param_backgroundrun = false;
	public static boolean param_bell = true;
	public static boolean param_application_mode = false;
	public static boolean param_show_ip = true;
	public static boolean param_belvomex = false;
	public static boolean param_zxing = false;
	public static boolean param_barcode_enter = true;
	public static boolean param_barcode_tab = false;
	public static boolean param_raw_input = false;
	public static boolean param_ansi_color = true;
	public static boolean param_key2 = false;
	public static boolean param_fixedfont = false;
	public static boolean param_portrait_keys = true;
	public static boolean param_pzoom = false;
	public static boolean param_mdm = true;
	public static boolean lockscreen = false;
	public static boolean scrollscreen = false;
	public static boolean negotiate_display = false;
	public static String param_scroll_speed = "Normal";
	public static String param_banner_speed = "Normal";
	public static int param_fixed_font_size = 10;

	// colours
	public static int param_color_bg = 0xff000000;
	public static int param_color_fg = 0xff00ff00;
	public static int param_color_bold = 0xffffffff;
	public static int param_color_cursor = 0xffffff00;
	public static int param_color_select = 0xff3060a0;
	public static int param_color_button = 0xff404040;
	public static int param_color_border = 0xff202020;

	// licence and stores
	public static String param_licensename = "";
	public static String param_licensekey = "";
	public static int lictype = 0;
	public static boolean is_lite = true;
	public static boolean is_lite2 = true;
	public static boolean is_google_store = false;
	public static boolean is_amazon_store = false;
	public static boolean is_samsung_store = false;
	public static boolean is_blackberry_store = false;

	// lock
	public static boolean is_locked = false;
	public static String locked_string = "";
	public static boolean manuel_lock_password = false;

	// state shared between screens
	public static boolean configure_flag = false;
	public static boolean n_flag = false;
	public static boolean ignore_resume_flag = false;
	public static boolean keepaliveintent_flag = false;
	public static boolean has_camera = false;
	public static boolean is_tablet = true;
	public static boolean using_big_font = false;
	public static boolean fxx_offset = false;
	public static boolean print_landscape = false;
	public static int husk_height = 0;
	public static Bitmap realbmp = null;
	public static androidx.fragment.app.Fragment fragment = null;
	public static android.app.Fragment nativeFragment = null;
	public static BroadcastReceiver restriction_modtager = null;

	public static void load_registry(Context context, boolean first) {
	}

	public static void save_registry(Context context) {
	}

	public static String[] load_iplist_advanced() {
		return new String[0];
	}

	public static void delete_all() {
	}

	public static String[] get_knap_a_list() {
		return knap_a.clone();
	}

	public static String[] get_knap_b_list() {
		return knap_b.clone();
	}

	public static void change_knap_a(int position, boolean checked) {
	}

	public static void change_knap_b(int position, boolean checked) {
	}

	public static void reset_knaps_a() {
	}

	public static void reset_knaps_b() {
	}

	public static void run_lock_unlock(Activity activity, boolean flag) {
	}

	public static void run_unlock(Activity activity, boolean flag) {
	}

	public static boolean check_license() {
		return false;
	}

	public static String get_eval_days() {
		return "";
	}

	public static boolean is_mocha_store() {
		return false;
	}
}
