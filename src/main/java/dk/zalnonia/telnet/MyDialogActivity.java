/*
 * Edits one stored host session, the entry config.hostary[config.param_my_session]. onCreate loads
 * the config. populateWidgets copies each field of that entry into the layout's text fields and
 * check boxes, and persistWidgetData copies them back and saves the whole config. OK checks the
 * input, saves and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED without saving.
 * Both clear do_save so that onStop does not save again. Any other stop, such as leaving with the
 * back key, still saves the edits. Ticking or unticking the SSH box also swaps the port between 23
 * and 22 when it still holds the other protocol's default.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class MyDialogActivity extends Activity 
{
	/**
	 * These widget fields are set in populateWidgets and read by the listeners and by
	 * persistWidgetData, so populateWidgets must run before any of those.
	 */
	public EditText					EditText_name;
	public EditText					EditText_ip;
	public EditText					EditText_port;
	public EditText					EditText_user;
	public EditText					EditText_password;
	public EditText					EditText_s_user;
	public EditText					EditText_s_password;
	public EditText					EditText_termtype;
	public EditText					EditText_enq;

	public CheckBox 				CheckBox_keepalive;
	public CheckBox 				CheckBox_enable_auto_login;
	public CheckBox 				CheckBox_is_ssh;
	public CheckBox 				CheckBox_echo;
	public CheckBox 				CheckBox_crlf;
	
	private myconfig				config;
	/**
	 * Stays true until OK succeeds or Cancel is pressed. onStop saves only while it is true.
	 */
	private boolean					do_save=true;
	
	private static final boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The config is loaded before populateWidgets because every widget is filled from hostary.
		config = new myconfig();
		config.load_registry(getBaseContext(), false);

		setContentView(R.layout.mydialog);

		populateWidgets();

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String user = EditText_user.getText().toString();
				
				boolean is_ok=true;
				// Only SSH sessions need a user name, so a telnet session with an empty user
				// passes.
				if (CheckBox_is_ssh.isChecked()==true)
				{
					if (user==null || user.length()==0)
					{
						// On failure the screen stays open with focus on the user field, a hint
						// and a toast. Nothing is saved and do_save stays true.
						EditText_user.requestFocus();
						EditText_user.setHint("<Required when using SSH>");
						Context context = getApplicationContext();
			            CharSequence text = "A SSH configuration require a User name for the session";
			            int duration = Toast.LENGTH_LONG;

			            Toast toast = Toast.makeText(context, text, duration);
			            toast.show();
			            is_ok=false;
					}
				}
				if (is_ok)
				{
					// Saves first, then clears do_save, so the onStop that follows finish does not
					// write the same data a second time.
					persistWidgetData();
					do_save=false;
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				// Clearing the flag drops the edits, since onStop will then skip
				// persistWidgetData.
				do_save=false;
				finish();
			}
		});
	}

	protected void onStop()
	{
		// Reached when the screen stops without OK or Cancel; the current field values are then
		// written to storage.
		if (do_save==true)
		{
			persistWidgetData();
		}
		super.onStop();
	}

	/**
	 * Every widget is read from the same hostary index, so param_my_session must point at a valid
	 * entry.
	 */
	private void populateWidgets()
	{
		EditText_name     = (EditText) findViewById(R.id.name_string); 
		EditText_name.setText(config.hostary[config.param_my_session].name);

		EditText_ip     = (EditText) findViewById(R.id.ip_string); 
		EditText_ip.setText(config.hostary[config.param_my_session].ip);

		EditText_port     = (EditText) findViewById(R.id.port_string); 
		EditText_port.setText(config.hostary[config.param_my_session].port);

		EditText_user     = (EditText) findViewById(R.id.user_string); 
		EditText_user.setText(config.hostary[config.param_my_session].user);

		EditText_password     = (EditText) findViewById(R.id.password_string); 
		EditText_password.setText(config.hostary[config.param_my_session].password);

		EditText_s_user     = (EditText) findViewById(R.id.s_user_string); 
		EditText_s_user.setText(config.hostary[config.param_my_session].s_user);

		EditText_s_password     = (EditText) findViewById(R.id.s_password_string); 
		EditText_s_password.setText(config.hostary[config.param_my_session].s_password);

		EditText_termtype     = (EditText) findViewById(R.id.termtype_string); 
		EditText_termtype.setText(config.hostary[config.param_my_session].termtype);

		EditText_enq     = (EditText) findViewById(R.id.enq_string); 
		EditText_enq.setText(config.hostary[config.param_my_session].enq_text);

		CheckBox_keepalive = (CheckBox) findViewById(R.id.keep_alive_ckbox); 
		CheckBox_keepalive.setChecked(config.hostary[config.param_my_session].keepalive);

		CheckBox_enable_auto_login = (CheckBox) findViewById(R.id.auto_chkbox); 
		CheckBox_enable_auto_login.setChecked(config.hostary[config.param_my_session].enable_auto_login);

		CheckBox_is_ssh = (CheckBox) findViewById(R.id.ssh_chkbox); 
		CheckBox_is_ssh.setChecked(config.hostary[config.param_my_session].use_ssh);

		// switch the default port between telnet (23) and SSH (22)
		CheckBox_is_ssh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override         
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// An empty or non-numeric port leaves port_value at 0, which matches neither
				// default. For example, "abc" stays unchanged.
				int port_value = 0;
				try
				{
					port_value = Integer.parseInt(EditText_port.getText().toString());
				}
				catch (Exception e)
				{
				}
				// A port is only swapped while it still holds the other protocol's default.
				// Ticking SSH turns 23 into 22, but a custom port such as 2222 is kept.
				if (isChecked)
				{
					if (port_value == 23)
						EditText_port.setText("22");
					EditText_user.setHint("<Required when using SSH>");
				} else
				{
					if (port_value == 22)
						EditText_port.setText("23");
					// Removes the SSH-only hint when SSH is switched off.
					EditText_user.setHint("");
				}
			}
		});

		// Local echo
		CheckBox_echo = (CheckBox) findViewById(R.id.echo_ckbox); 
		CheckBox_echo.setChecked(config.hostary[config.param_my_session].param_local_echo);

        // cr to crlf
		CheckBox_crlf = (CheckBox) findViewById(R.id.crlf_ckbox); 
		CheckBox_crlf.setChecked(config.hostary[config.param_my_session].cr_to_crlf);

        // turn off input suggestions on server based fields
        EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_s_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_s_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_termtype.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText_enq.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		
	}

	/**
	 * Writes all nine text fields and five check boxes back into the session entry. The port is
	 * stored exactly as typed, with no number check.
	 */
	private void persistWidgetData() 
	{
		config.hostary[config.param_my_session].name = EditText_name.getText().toString();
		config.hostary[config.param_my_session].ip = EditText_ip.getText().toString();
		config.hostary[config.param_my_session].port = EditText_port.getText().toString();
		config.hostary[config.param_my_session].user = EditText_user.getText().toString();
		config.hostary[config.param_my_session].password = EditText_password.getText().toString();
		config.hostary[config.param_my_session].s_user = EditText_s_user.getText().toString();
		config.hostary[config.param_my_session].s_password = EditText_s_password.getText().toString();
		config.hostary[config.param_my_session].termtype = EditText_termtype.getText().toString();
		config.hostary[config.param_my_session].enq_text = EditText_enq.getText().toString();

		config.hostary[config.param_my_session].keepalive = CheckBox_keepalive.isChecked();
		config.hostary[config.param_my_session].enable_auto_login = CheckBox_enable_auto_login.isChecked();
		config.hostary[config.param_my_session].use_ssh = CheckBox_is_ssh.isChecked();
		config.hostary[config.param_my_session].param_local_echo = CheckBox_echo.isChecked();
        config.hostary[config.param_my_session].cr_to_crlf = CheckBox_crlf.isChecked();
        
		// save_registry is called on the whole config, so other sessions and settings loaded in
		// onCreate are written back as well.
		config.save_registry(getBaseContext());        
	}
	
	/**
	 * Shows an information dialog whose Ok button only dismisses it.
	 */
	@SuppressWarnings("unused")
	private void show_message(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Information")
		.setMessage(message).setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		alert.show();
	}
}
