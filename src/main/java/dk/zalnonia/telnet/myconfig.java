package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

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


	// evaluation period of an unlicensed install, counted from install_time
	public static final int EVAL_DAYS = 30;
	public static long install_time = 0;

	/**
	 * The usual VT220 sequences, indexed by tnvt's KEY_* codes, in the form tnvt.get_user_key reads: a backslash
	 * starts an octal code of up to 3 digits, anything else is sent as it is.
	 */
	static String[] default_key_array() {
		String[] k = new String[66];
		String[] fkeys = {"\\033[11~", "\\033[12~", "\\033[13~", "\\033[14~", "\\033[15~", "\\033[17~", "\\033[18~",
				"\\033[19~", "\\033[20~", "\\033[21~", "\\033[23~", "\\033[24~", "\\033[25~", "\\033[26~", "\\033[28~",
				"\\033[29~", "\\033[31~", "\\033[32~", "\\033[33~", "\\033[34~"};
		for (int i = 0; i < 20; i++) k[tnvt.KEY_F1 + i] = fkeys[i];
		k[tnvt.KEY_PGUP] = "\\033[5~";
		k[tnvt.KEY_PGDN] = "\\033[6~";
		k[tnvt.KEY_UP] = "\\033[A";
		k[tnvt.KEY_DOWN] = "\\033[B";
		k[tnvt.KEY_LEFT] = "\\033[D";
		k[tnvt.KEY_RIGHT] = "\\033[C";
		k[tnvt.KEY_DELETE] = "\\033[3~";  // Remove
		k[tnvt.KEY_TAB] = "\\011";
		k[tnvt.KEY_ESC] = "\\033";
		k[tnvt.KEY_DEL] = "\\177";        // the DEL character
		k[tnvt.KEY_HOME] = "\\033[1~";
		k[tnvt.KEY_INSERT] = "\\033[2~";
		k[tnvt.KEY_PF1] = "\\033OP";
		k[tnvt.KEY_PF2] = "\\033OQ";
		k[tnvt.KEY_PF3] = "\\033OR";
		k[tnvt.KEY_PF4] = "\\033OS";
		k[tnvt.KEY_END] = "\\033[4~";
		return k;
	}

	/**
	 * The key definitions as SettingsActivity / R.xml.settings name them, and their place in key_array.
	 */
	static final String[] key_names = {"key_f1", "key_f2", "key_f3", "key_f4", "key_f5", "key_f6", "key_f7", "key_f8",
			"key_f9", "key_f10", "key_f11", "key_f12", "key_f13", "key_f14", "key_f15", "key_f16", "key_f17", "key_f18",
			"key_f19", "key_f20", "key_pf1", "key_pf2", "key_pf3", "key_pf4", "key_UP", "key_DOWN", "key_LEFT",
			"key_RIGHT", "key_PGUP", "key_PGDN", "key_HOME", "key_END", "key_INSERT", "key_DELETE", "key_DEL", "key_TAB",
			"key_ESC"};
	static final int[] key_codes = {tnvt.KEY_F1, tnvt.KEY_F2, tnvt.KEY_F3, tnvt.KEY_F4, tnvt.KEY_F5, tnvt.KEY_F6,
			tnvt.KEY_F7, tnvt.KEY_F8, tnvt.KEY_F9, tnvt.KEY_F10, tnvt.KEY_F11, tnvt.KEY_F12, tnvt.KEY_F13, tnvt.KEY_F14,
			tnvt.KEY_F15, tnvt.KEY_F16, tnvt.KEY_F17, tnvt.KEY_F18, tnvt.KEY_F19, tnvt.KEY_F20,
			tnvt.KEY_PF1, tnvt.KEY_PF2, tnvt.KEY_PF3, tnvt.KEY_PF4, tnvt.KEY_UP, tnvt.KEY_DOWN, tnvt.KEY_LEFT,
			tnvt.KEY_RIGHT, tnvt.KEY_PGUP, tnvt.KEY_PGDN, tnvt.KEY_HOME, tnvt.KEY_END, tnvt.KEY_INSERT, tnvt.KEY_DELETE,
			tnvt.KEY_DEL, tnvt.KEY_TAB, tnvt.KEY_ESC};

	/*
	 * The key banners' key names. Each names one key of the session:
	 *   "F1".."F20"  tnvt.KEY_F1..KEY_F20      "PF1".."PF4"  tnvt.KEY_PF1..KEY_PF4
	 *   "ESC" KEY_ESC   "TAB" KEY_TAB   "UP" KEY_UP   "DOWN" KEY_DOWN   "LEFT" KEY_LEFT   "RIGHT" KEY_RIGHT
	 *   "PGUP" KEY_PGUP   "PGDN" KEY_PGDN   "HOME" KEY_HOME   "END" KEY_END   "INSERT" KEY_INSERT
	 *   "DEL" KEY_DEL (the DEL character)   "DELETE" KEY_DELETE (Remove)   "ENTER" KEY_ENTER
	 *   "CTRL" the session's ctrl mode (the next letter is sent as a control character)
	 * Both banners hold every name; an "x" in front marks a key that the banner shows.
	 */
	static final String[] default_knap_a = {"xESC", "xTAB", "xCTRL", "xF1", "xF2", "xF3", "xF4", "xF5", "xF6", "xF7",
			"xF8", "xF9", "xF10", "xF11", "xF12", "F13", "F14", "F15", "F16", "F17", "F18", "F19", "F20", "xPF1", "xPF2",
			"xPF3", "xPF4", "UP", "DOWN", "LEFT", "RIGHT", "PGUP", "PGDN", "HOME", "END", "INSERT", "DEL", "DELETE", "ENTER"};
	static final String[] default_knap_b = {"xUP", "xDOWN", "xLEFT", "xRIGHT", "xPGUP", "xPGDN", "xHOME", "xEND", "xINSERT",
			"xDEL", "xENTER", "DELETE", "ESC", "TAB", "CTRL", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10",
			"F11", "F12", "F13", "F14", "F15", "F16", "F17", "F18", "F19", "F20", "PF1", "PF2", "PF3", "PF4"};
	// the session's right-click menu entries: show the soft keyboard, ctrl mode, copy, paste, print, scan, disconnect
	static final String[] default_menu_a = {"Keyboard", "Ctrl", "Copy", "Paste", "Print", "Scan", "Disconnect"};

	static {
		key_array = default_key_array();
		knap_a = default_knap_a.clone();
		knap_b = default_knap_b.clone();
		menu_a = default_menu_a.clone();
	}

	// values read from the store: a setting screen may have written a string where myconfig writes a number
	private static String get_string(Map<String, ?> all, String key, String def) {
		Object o = all.get(key);
		if (o == null) return def;
		return o.toString();
	}

	private static boolean get_boolean(Map<String, ?> all, String key, boolean def) {
		Object o = all.get(key);
		if (o instanceof Boolean) return (Boolean) o;
		if (o != null) return o.toString().equals("true") || o.toString().equals("1");
		return def;
	}

	private static int get_int(Map<String, ?> all, String key, int def) {
		Object o = all.get(key);
		if (o instanceof Number) return ((Number) o).intValue();
		if (o != null) {
			try {
				return Integer.parseInt(o.toString().trim());
			} catch (NumberFormatException e) {}
		}
		return def;
	}

	/**
	 * Loads the whole configuration from the default SharedPreferences, which the settings screens share. A value
	 * that was never saved gets its default, so a new install reads "New..." in slot 0. first is true at the app's
	 * start: it also checks the licence, which decides LITE (is_lite2).
	 */
	public static void load_registry(Context context, boolean first) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, ?> all = sp.getAll();

		for (int i = 0; i < MAX_HOSTS; i++) {
			host_list h = new host_list();
			String p = "host" + i + "_";
			h.name = get_string(all, p + "name", h.name);
			h.ip = get_string(all, p + "ip", i == 0 ? "New..." : h.ip);
			h.port = get_string(all, p + "port", h.port);
			h.user = get_string(all, p + "user", h.user);
			h.password = get_string(all, p + "password", h.password);
			h.s_user = get_string(all, p + "s_user", h.s_user);
			h.s_password = get_string(all, p + "s_password", h.s_password);
			h.termtype = get_string(all, p + "termtype", h.termtype);
			h.enq_text = get_string(all, p + "enq_text", h.enq_text);
			h.use_ssh = get_boolean(all, p + "use_ssh", h.use_ssh);
			h.enable_auto_login = get_boolean(all, p + "enable_auto_login", h.enable_auto_login);
			h.param_local_echo = get_boolean(all, p + "param_local_echo", h.param_local_echo);
			h.keepalive = get_boolean(all, p + "keepalive", h.keepalive);
			h.cr_to_crlf = get_boolean(all, p + "cr_to_crlf", h.cr_to_crlf);
			h.param_8bit = get_boolean(all, p + "param_8bit", h.param_8bit);
			h.param_1250 = get_int(all, p + "param_1250", h.param_1250);
			hostary[i] = h;
		}

		String[] keys = default_key_array();
		for (int i = 0; i < key_names.length; i++)
			key_array[key_codes[i]] = get_string(all, key_names[i], keys[key_codes[i]]);

		knap_a = new String[default_knap_a.length];
		for (int i = 0; i < knap_a.length; i++) knap_a[i] = get_string(all, "knap_a_" + i, default_knap_a[i]);
		knap_b = new String[default_knap_b.length];
		for (int i = 0; i < knap_b.length; i++) knap_b[i] = get_string(all, "knap_b_" + i, default_knap_b[i]);
		menu_a = new String[default_menu_a.length];
		for (int i = 0; i < menu_a.length; i++) menu_a[i] = get_string(all, "menu_" + i, default_menu_a[i]);

		param_my_session = get_int(all, "param_my_session", 0);
		if (param_my_session < 0 || param_my_session >= MAX_HOSTS) param_my_session = 0;

		param_autoconnect = get_boolean(all, "param_autoconnect", false);
		param_autokeyboard = get_boolean(all, "param_autokeyboard", false);
		param_confirmexit = get_boolean(all, "param_confirmexit", false);
		param_screenon = get_boolean(all, "param_screenon", false);
		param_wifilock = get_boolean(all, "param_wifilock", false);
		param_backgroundrun = get_boolean(all, "param_backgroundrun", false);
		param_bell = get_boolean(all, "param_bell", true);
		param_application_mode = get_boolean(all, "param_application_mode", false);
		param_show_ip = get_boolean(all, "param_show_ip", true);
		param_belvomex = get_boolean(all, "param_belvomex", false);
		param_zxing = get_boolean(all, "param_zxing", false);
		param_barcode_enter = get_boolean(all, "param_barcode_enter", true);
		param_barcode_tab = get_boolean(all, "param_barcode_tab", false);
		param_raw_input = get_boolean(all, "param_raw_input", false);
		param_ansi_color = get_boolean(all, "param_ansi_color", true);
		param_key2 = get_boolean(all, "param_key2", false);
		param_fixedfont = get_boolean(all, "param_fixedfont", false);
		param_portrait_keys = get_boolean(all, "param_portrait_keys", true);
		param_pzoom = get_boolean(all, "param_pzoom", false);
		param_mdm = get_boolean(all, "param_mdm", true);
		lockscreen = get_boolean(all, "lockscreen", false);
		scrollscreen = get_boolean(all, "scrollscreen", false);
		negotiate_display = get_boolean(all, "negotiate_display", false);
		param_scroll_speed = get_string(all, "param_scroll_speed", "Normal");
		param_banner_speed = get_string(all, "param_banner_speed", "Normal");
		param_fixed_font_size = get_int(all, "param_fixed_font_size", 10);

		param_color_bg = get_int(all, "param_color_bg", 0xff000000);
		param_color_fg = get_int(all, "param_color_fg", 0xff00ff00);
		param_color_bold = get_int(all, "param_color_bold", 0xffffffff);
		param_color_cursor = get_int(all, "param_color_cursor", 0xffffff00);
		param_color_select = get_int(all, "param_color_select", 0xff3060a0);
		param_color_button = get_int(all, "param_color_button", 0xff404040);
		param_color_border = get_int(all, "param_color_border", 0xff202020);

		param_licensename = get_string(all, "param_licensename", "");
		param_licensekey = get_string(all, "param_licensekey", "");

		is_locked = get_boolean(all, "is_locked", false);
		locked_string = get_string(all, "locked_string", "");
		manuel_lock_password = get_boolean(all, "manuel_lock_password", false);

		// the evaluation period starts with the first load
		Object t = all.get("install_time");
		if (t instanceof Long) install_time = (Long) t;
		else {
			install_time = System.currentTimeMillis();
			sp.edit().putLong("install_time", install_time).apply();
		}

		if (first) check_license();
	}

	/**
	 * Saves the whole configuration under the keys load_registry reads.
	 */
	public static void save_registry(Context context) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();

		for (int i = 0; i < MAX_HOSTS; i++) {
			host_list h = hostary[i];
			String p = "host" + i + "_";
			e.putString(p + "name", h.name);
			e.putString(p + "ip", h.ip);
			e.putString(p + "port", h.port);
			e.putString(p + "user", h.user);
			e.putString(p + "password", h.password);
			e.putString(p + "s_user", h.s_user);
			e.putString(p + "s_password", h.s_password);
			e.putString(p + "termtype", h.termtype);
			e.putString(p + "enq_text", h.enq_text);
			e.putBoolean(p + "use_ssh", h.use_ssh);
			e.putBoolean(p + "enable_auto_login", h.enable_auto_login);
			e.putBoolean(p + "param_local_echo", h.param_local_echo);
			e.putBoolean(p + "keepalive", h.keepalive);
			e.putBoolean(p + "cr_to_crlf", h.cr_to_crlf);
			e.putBoolean(p + "param_8bit", h.param_8bit);
			e.putInt(p + "param_1250", h.param_1250);
		}

		for (int i = 0; i < key_names.length; i++) e.putString(key_names[i], key_array[key_codes[i]]);
		for (int i = 0; i < knap_a.length; i++) e.putString("knap_a_" + i, knap_a[i]);
		for (int i = 0; i < knap_b.length; i++) e.putString("knap_b_" + i, knap_b[i]);
		for (int i = 0; i < menu_a.length; i++) e.putString("menu_" + i, menu_a[i]);

		e.putInt("param_my_session", param_my_session);

		e.putBoolean("param_autoconnect", param_autoconnect);
		e.putBoolean("param_autokeyboard", param_autokeyboard);
		e.putBoolean("param_confirmexit", param_confirmexit);
		e.putBoolean("param_screenon", param_screenon);
		e.putBoolean("param_wifilock", param_wifilock);
		e.putBoolean("param_backgroundrun", param_backgroundrun);
		e.putBoolean("param_bell", param_bell);
		e.putBoolean("param_application_mode", param_application_mode);
		e.putBoolean("param_show_ip", param_show_ip);
		e.putBoolean("param_belvomex", param_belvomex);
		e.putBoolean("param_zxing", param_zxing);
		e.putBoolean("param_barcode_enter", param_barcode_enter);
		e.putBoolean("param_barcode_tab", param_barcode_tab);
		e.putBoolean("param_raw_input", param_raw_input);
		e.putBoolean("param_ansi_color", param_ansi_color);
		e.putBoolean("param_key2", param_key2);
		e.putBoolean("param_fixedfont", param_fixedfont);
		e.putBoolean("param_portrait_keys", param_portrait_keys);
		e.putBoolean("param_pzoom", param_pzoom);
		e.putBoolean("param_mdm", param_mdm);
		e.putBoolean("lockscreen", lockscreen);
		e.putBoolean("scrollscreen", scrollscreen);
		e.putBoolean("negotiate_display", negotiate_display);
		e.putString("param_scroll_speed", param_scroll_speed);
		e.putString("param_banner_speed", param_banner_speed);
		// a text, as an EditTextPreference or ListPreference keeps it
		e.putString("param_fixed_font_size", "" + param_fixed_font_size);

		e.putInt("param_color_bg", param_color_bg);
		e.putInt("param_color_fg", param_color_fg);
		e.putInt("param_color_bold", param_color_bold);
		e.putInt("param_color_cursor", param_color_cursor);
		e.putInt("param_color_select", param_color_select);
		e.putInt("param_color_button", param_color_button);
		e.putInt("param_color_border", param_color_border);

		e.putString("param_licensename", param_licensename);
		e.putString("param_licensekey", param_licensekey);

		e.putBoolean("is_locked", is_locked);
		e.putString("locked_string", locked_string);
		e.putBoolean("manuel_lock_password", manuel_lock_password);

		e.apply();
	}

	/**
	 * The host list's titles (each host's ip), one per slot up to the last slot that has an address, so that row n
	 * is hostary[n].
	 */
	public static String[] load_iplist_advanced() {
		int n = 0;
		for (int i = 0; i < MAX_HOSTS; i++)
			if (hostary[i].ip != null && hostary[i].ip.length() > 0) n = i + 1;
		String[] list = new String[n];
		for (int i = 0; i < n; i++) list[i] = hostary[i].ip == null ? "" : hostary[i].ip;
		return list;
	}

	/**
	 * Empties every slot, as on a new install (slot 0 reads "New..."). The caller saves.
	 */
	public static void delete_all() {
		for (int i = 0; i < MAX_HOSTS; i++) hostary[i] = new host_list();
		hostary[0].ip = "New...";
		param_my_session = 0;
	}

	public static String[] get_knap_a_list() {
		return knap_a.clone();
	}

	public static String[] get_knap_b_list() {
		return knap_b.clone();
	}

	// shows (checked) or hides a key of a banner: the "x" in front of its name
	private static String knap_checked(String name, boolean checked) {
		if (name.startsWith("x")) name = name.substring(1);
		return checked ? "x" + name : name;
	}

	public static void change_knap_a(int position, boolean checked) {
		if (position < 0 || position >= knap_a.length) return;
		knap_a[position] = knap_checked(knap_a[position], checked);
	}

	public static void change_knap_b(int position, boolean checked) {
		if (position < 0 || position >= knap_b.length) return;
		knap_b[position] = knap_checked(knap_b[position], checked);
	}

	public static void reset_knaps_a() {
		knap_a = default_knap_a.clone();
	}

	public static void reset_knaps_b() {
		knap_b = default_knap_b.clone();
	}

	// a dialog that asks for a password; ok gets what was typed
	private interface password_answer {
		void ok(String password);
	}

	private static void ask_password(Activity activity, String title, String message, String button,
			final password_answer answer) {
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint("<password>");
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer.ok(input.getText().toString());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	private static void show_message(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle("Information")
				.setMessage(message)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Menu item Lock/Unlock: an unlocked configuration asks for a password and locks Configure and Settings with
	 * it; a locked one asks for the password to unlock (run_unlock). quiet leaves out the message after a change.
	 */
	public static void run_lock_unlock(final Activity activity, final boolean quiet) {
		if (is_locked) {
			run_unlock(activity, quiet);
			return;
		}
		ask_password(activity, "Lock", "Password that locks Configure and Settings", "Lock", new password_answer() {
			public void ok(String password) {
				// an empty password locks nothing, as an empty managed "lockpassword" does
				if (password.length() == 0) return;
				locked_string = password;
				is_locked = true;
				// set by hand: it wins over the managed "lockpassword"
				manuel_lock_password = true;
				save_registry(activity);
				if (!quiet) show_message(activity, "The configuration is locked.");
			}
		});
	}

	/**
	 * Asks for the lock's password; the right one unlocks the configuration, a wrong one is refused.
	 */
	public static void run_unlock(final Activity activity, final boolean quiet) {
		ask_password(activity, "Unlock", "Password of the locked configuration", "Unlock", new password_answer() {
			public void ok(String password) {
				if (!password.equals(locked_string)) {
					show_message(activity, "Wrong password. The configuration stays locked.");
					return;
				}
				is_locked = false;
				locked_string = "";
				manuel_lock_password = false;
				save_registry(activity);
				if (!quiet) show_message(activity, "The configuration is unlocked.");
			}
		});
	}

	/*
	 * The licence rule. A key reads TT-SIGNATURE: TT is the licence type (00 a company licence, else the number of
	 * single users), and SIGNATURE is an Ed25519 signature in hex over the licence name (trimmed, lower case), "/"
	 * and TT. It is checked against lic_public_key. Case and dashes in the hex part do not matter.
	 */
	private static final byte[] lic_public_key = Hex.decode("203eefe1ad8b3ccc5bd78c53da42fa66d1656789ed3ea9f97ee308399ae50761");

	/**
	 * Checks param_licensekey against param_licensename under the rule above. A good key sets lictype and ends
	 * LITE (is_lite2); an empty or wrong one is refused.
	 */
	public static boolean check_license() {
		String name = param_licensename == null ? "" : param_licensename.trim();
		String key = param_licensekey == null ? "" : param_licensekey.trim().toUpperCase(Locale.ROOT);
		if (name.length() == 0 || key.length() < 4 || key.charAt(2) != '-') return false;
		int type;
		try {
			type = Integer.parseInt(key.substring(0, 2));
		} catch (NumberFormatException e) {
			return false;
		}
		if (type < 0) return false;
		byte[] message = (name.toLowerCase(Locale.ROOT) + "/" + key.substring(0, 2)).getBytes(StandardCharsets.UTF_8);
		Ed25519Signer signer = new Ed25519Signer();
		signer.init(false, new Ed25519PublicKeyParameters(lic_public_key, 0));
		signer.update(message, 0, message.length);
		try {
			if (!signer.verifySignature(Hex.decode(key.substring(3).replace("-", "")))) return false;
		} catch (DecoderException e) {
			return false;
		}
		lictype = type;
		is_lite2 = false;
		return true;
	}

	/**
	 * The evaluation text that About shows for an unlicensed install.
	 */
	public static String get_eval_days() {
		long days = (System.currentTimeMillis() - install_time) / (24L * 60 * 60 * 1000);
		long left = EVAL_DAYS - days;
		if (install_time == 0 || left > EVAL_DAYS) left = EVAL_DAYS;
		if (left <= 0) return "The " + EVAL_DAYS + " days evaluation period has ended. Please buy a license key.";
		if (left == 1) return "Evaluation version: 1 day left of the " + EVAL_DAYS + " days evaluation period.";
		return "Evaluation version: " + left + " days left of the " + EVAL_DAYS + " days evaluation period.";
	}

	/**
	 * The app's own store: a build from none of the app stores, which is licensed by key.
	 */
	public static boolean is_mocha_store() {
		return !is_google_store && !is_amazon_store && !is_samsung_store && !is_blackberry_store;
	}
}
