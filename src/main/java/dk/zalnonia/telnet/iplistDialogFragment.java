/*
 * Shows one host entry of the shared myconfig.hostary table in a dialog and lets the user edit or
 * delete it. save_mother must run before the view is built, because load_data copies entry
 * my_session into the form fields while the view is created. save_data later copies the fields
 * back and calls myconfig.save_registry. Done and cancel both save and then call the host
 * fragment's onFinishInputDialog, while Delete shifts the table down and saves it. The host
 * fragment, entry index and title are kept in static fields, so every instance shares them and the
 * last values set win.
 */
package dk.zalnonia.telnet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class iplistDialogFragment extends DialogFragment {

	/**
	 * Host fragment to notify after a save or delete; while it is null, Done and Delete skip all
	 * table changes and a cancel does nothing.
	 */
	static iplistfragment mother;
	/**
	 * Index into myconfig.hostary of the entry being edited; load_data, save_data and the Delete
	 * handler all read it.
	 */
	static int my_session;
	static String dialogTitle;

	private final static boolean DEBUG = false;

	public EditText EditText_name;
	public EditText EditText_ip;
	public EditText EditText_port;
	public EditText EditText_user;
	public EditText EditText_password;
	public EditText EditText_s_user;
	public EditText EditText_s_password;
	public EditText EditText_termtype;
	public EditText EditText_enq;
	public CheckBox CheckBox_keepalive;
	public CheckBox CheckBox_enable_auto_login;
	public CheckBox CheckBox_is_ssh;
	public CheckBox CheckBox_echo;
	public CheckBox CheckBox_crlf;
	public CheckBox CheckBox_8bit;

	public Spinner spinner_codepage;

	Button bhelp;
	Button bdelete;
	Button btn;
	
	  /**
	   * Back or a tap outside counts as accepting the edits: the form is written into the entry
	   * before the host fragment is told to refresh.
	   */
	  @Override
	  public void onCancel (DialogInterface dif)
	  {
			  if (mother != null)
			  {
				  save_data();   // save settings
				  mother.onFinishInputDialog();
			  }
	  }

	public iplistDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Kept in a static field and applied in onCreateView, so it must be set before the dialog is
	 * shown.
	 */
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	// Call this to set the "mother" so we can talk back to the hosting fragment
	public void save_mother(iplistfragment fragment,int sess) {
		// Both values are static, so a later call also changes them for any instance that is still
		// open.
		mother = fragment;
		my_session = sess;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Resize for the soft keyboard and keep it hidden at first
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.iplist_input_dialog, container);

		// Fills the fields from entry my_session before the buttons are wired, so my_session must
		// already be set at this point.
		load_data(inflater, container, view);

		bhelp = (Button) view.findViewById(R.id.btnHelp);
		btn = (Button) view.findViewById(R.id.btnDone);
		bdelete = (Button) view.findViewById(R.id.btnDelete);

			
		// show help when Help button is pressed
		bhelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				do_help();
			}
		});

		// save data when Done button is pressed
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no host fragment the dialog just closes and the edits are not written
				// anywhere.
				if (mother != null) {
					save_data();  // save settings
					mother.onFinishInputDialog();
				}
				dismiss();
			}
		});
		
		
		// delete the entry when bdelete button is pressed
		bdelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mother != null) {
					
					// the removed entry is reused as the empty last slot
					myconfig.host_list removed = myconfig.hostary[my_session];
					for (int i = my_session; i < 59; i++) {  // shift the other entries down
						myconfig.hostary[i] = myconfig.hostary[i + 1];
					}
					myconfig.hostary[59] = removed;
					// Only name, ip, port, user and password are reset, with port set to 23; other
					// settings such as use_ssh keep the values of the removed entry.
					myconfig.hostary[59].name = "";
					myconfig.hostary[59].ip = "";
					myconfig.hostary[59].port = "23";
					myconfig.hostary[59].user = "";
					myconfig.hostary[59].password = "";
					
					// The table is saved here directly, because the Delete path does not call
					// save_data.
					myconfig.save_registry(getActivity());
					mother.onFinishInputDialog();
				}
				dismiss();
			}
		});


		// set title
		getDialog().setTitle(dialogTitle);

		return view;
	}

	/**
	 * Builds a plain Dialog outside the fragment manager, with a WebView that loads the bundled
	 * help page; since it is cancelable, back or a tap outside closes it.
	 */
	void do_help() {    // show the help page from the assets

		// custom dialog
		final Dialog help_dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View helpview = inflater.inflate(R.layout.helpdialog, null);
		help_dialog.setContentView(helpview);
		help_dialog.setTitle("Help");
		help_dialog.setCancelable(true);

		WebView viewer = (WebView) helpview.findViewById(R.id.myweb);
		viewer.loadUrl("file:///android_asset/helpconfig2.htm");

		help_dialog.show();

	}
	
	private void load_data(final LayoutInflater inflater, final ViewGroup container, View view) {

		// integer values here
		spinner_codepage = (Spinner) view.findViewById(R.id.spinnercodepage);
		 ArrayAdapter<CharSequence> spinner_codepage_adapter = 
		        ArrayAdapter.createFromResource(getActivity(), R.array.codepage,
		        android.R.layout.simple_spinner_item);
		 spinner_codepage_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinner_codepage.setAdapter(spinner_codepage_adapter);
		 // The codepage is stored as a spinner position, so param_1250 must be a valid index into
		 // R.array.codepage; save_data writes the position back.
		 spinner_codepage.setSelection(myconfig.hostary[my_session].param_1250);

		// String type values:
		EditText_name = (EditText) view.findViewById(R.id.name_string);
		EditText_name.setText(myconfig.hostary[my_session].name);
		EditText_ip = (EditText) view.findViewById(R.id.ip_string);
		EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// An ip beginning with New... marks an entry that has not been filled in, and it is shown
		// as an empty field.
		if (myconfig.hostary[my_session].ip.startsWith("New...")) EditText_ip.setText("");
		else EditText_ip.setText(myconfig.hostary[my_session].ip);
		EditText_port = (EditText) view.findViewById(R.id.port_string);
		EditText_port.setText(myconfig.hostary[my_session].port);
		EditText_user = (EditText) view.findViewById(R.id.user_string);
		EditText_user.setText(myconfig.hostary[my_session].user);
		EditText_password = (EditText) view.findViewById(R.id.password_string);
		EditText_password.setText(myconfig.hostary[my_session].password);
		EditText_s_user = (EditText) view.findViewById(R.id.s_user_string);
		EditText_s_user.setText(myconfig.hostary[my_session].s_user);
		EditText_s_password = (EditText) view.findViewById(R.id.s_password_string);
		EditText_s_password.setText(myconfig.hostary[my_session].s_password);
		EditText_termtype = (EditText) view.findViewById(R.id.termtype_string);
		EditText_termtype.setText(myconfig.hostary[my_session].termtype);
		EditText_enq = (EditText) view.findViewById(R.id.enq_string);
		EditText_enq.setText(myconfig.hostary[my_session].enq_text);
		
		// Boolean values:
	
		CheckBox_keepalive = (CheckBox) view.findViewById(R.id.keep_alive_ckbox);
		CheckBox_keepalive.setChecked(myconfig.hostary[my_session].keepalive);
		
		CheckBox_enable_auto_login = (CheckBox) view.findViewById(R.id.auto_chkbox);
		CheckBox_enable_auto_login.setChecked(myconfig.hostary[my_session].enable_auto_login);
		
		CheckBox_is_ssh = (CheckBox) view.findViewById(R.id.ssh_chkbox);
		CheckBox_is_ssh.setChecked(myconfig.hostary[my_session].use_ssh);
		CheckBox_is_ssh.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	
	            	// If the port field is empty or not a number, the parse fails, port_in stays 0
	            	// and the port is left unchanged.
	            	int port_in = 0;
	            	try {
	    				   port_in = Integer.parseInt(EditText_port.getText().toString());
		    		} catch (Exception e) {}	            	
	            	
	            	// Only the default ports are swapped: with port 23, checking SSH gives 22, and
	            	// with 22, unchecking gives 23. Any other port, such as 2222, is kept.
	            	if (isChecked) { // turn ssh on
	                  if (port_in == 23) EditText_port.setText("22");
	            	} else {
	                  if (port_in == 22) EditText_port.setText("23");
	                  // Clears the user hint when SSH is turned off.
	                  EditText_user.setHint("");
	            	}
	                update_states();
	            }
	        });

		

		CheckBox_echo = (CheckBox) view.findViewById(R.id.echo_ckbox);
		CheckBox_echo.setChecked(myconfig.hostary[my_session].param_local_echo);
		
		CheckBox_crlf = (CheckBox) view.findViewById(R.id.crlf_ckbox);
		CheckBox_crlf.setChecked(myconfig.hostary[my_session].cr_to_crlf);
	
		CheckBox_8bit = (CheckBox) view.findViewById(R.id.bit8_ckbox);
		CheckBox_8bit.setChecked(myconfig.hostary[my_session].param_8bit);

		
		// Turns off suggestions on the text fields; the password field keeps the input type from
		// the layout.
		EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		EditText_s_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_s_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_termtype.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_enq.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// Sets the enabled state of s_user and s_password from the saved use_ssh value before the
		// user touches the checkbox.
		update_states();
	}
	
	/**
	 * When SSH is checked, s_user and s_password are disabled but keep their text, and save_data
	 * still writes that text.
	 */
	private void update_states() {  // update states/enables for the connection dialog window 
		
		if (CheckBox_is_ssh.isChecked()) {
			EditText_s_user.setEnabled(false);
			EditText_s_password.setEnabled(false);
		} else {
			EditText_s_user.setEnabled(true);
			EditText_s_password.setEnabled(true);
		}
	}
	
	private void save_data() {
		
		// Text is stored exactly as typed, so the port stays a string and an empty port is saved
		// as empty.
		myconfig.hostary[my_session].name = EditText_name.getText().toString();


		myconfig.hostary[my_session].ip = EditText_ip.getText().toString();
		myconfig.hostary[my_session].port = EditText_port.getText().toString();
		myconfig.hostary[my_session].user = EditText_user.getText().toString();
		myconfig.hostary[my_session].password = EditText_password.getText().toString();
		myconfig.hostary[my_session].s_user = EditText_s_user.getText().toString();
		myconfig.hostary[my_session].s_password = EditText_s_password.getText().toString();
		myconfig.hostary[my_session].termtype = EditText_termtype.getText().toString();
		myconfig.hostary[my_session].enq_text = EditText_enq.getText().toString();

		myconfig.hostary[my_session].keepalive = CheckBox_keepalive.isChecked();
		myconfig.hostary[my_session].enable_auto_login = CheckBox_enable_auto_login.isChecked();
		myconfig.hostary[my_session].use_ssh = CheckBox_is_ssh.isChecked();
		myconfig.hostary[my_session].param_local_echo = CheckBox_echo.isChecked();
		myconfig.hostary[my_session].cr_to_crlf = CheckBox_crlf.isChecked();
		myconfig.hostary[my_session].param_8bit = CheckBox_8bit.isChecked();

		// Saves the index of the selected codepage, matching how load_data restores it.
		myconfig.hostary[my_session].param_1250 = spinner_codepage.getSelectedItemPosition();
	
		// Called only after every field has been copied, so the save covers the whole edited
		// entry.
		myconfig.save_registry(getActivity());
		
	}


	public interface InputNameDialogListener {
		public void onFinishInputDialog(String whatever);
		
	}
}
