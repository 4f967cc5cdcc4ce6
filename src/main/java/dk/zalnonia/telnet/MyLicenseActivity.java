/*
 * Lets the user enter a license name and key. onCreate loads the config and fills both fields with
 * the stored values. OK stores the typed values and saves the config before calling check_license.
 * On success it shows a dialog whose Ok closes the screen. On failure it shows a plain dialog and
 * the screen stays open so the user can correct the entry. Cancel returns RESULT_CANCELED without
 * saving.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MyLicenseActivity extends Activity 
{
	private myconfig		config;
	private static final boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		config = new myconfig();
		config.load_registry(getBaseContext(), false);

		setContentView(R.layout.mylicense);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The fields are looked up at click time so that their current text is read.
				EditText company = (EditText) findViewById(R.id.company);
				EditText key     = (EditText) findViewById(R.id.key);
				config.param_licensename = company.getText().toString();
				config.param_licensekey  = key.getText().toString();
				// The values are saved whether or not the check that follows succeeds.
				config.save_registry(getBaseContext());
				if (config.check_license())
					show_message_and_finish("Thank you for registering your Zalnonia shareware product. We at ZalnoNia appreciate your support for the shareware concept.");
				else
					show_message("Wrong license name/key. Check the spelling");
				// RESULT_OK is set on both outcomes. The activity only finishes through the
				// success dialog's Ok button.
				setResult(RESULT_OK);
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Fills the fields with the stored name and key so a previous entry can be edited.
		EditText company = (EditText) findViewById(R.id.company);
		EditText key     = (EditText) findViewById(R.id.key);
		company.setText(config.param_licensename);
		key.setText(config.param_licensekey);

        // turn off input suggestions on company name
		company.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	protected void onStop() {
		super.onStop();
	}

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
	
	/**
	 * Unlike show_message, this dialog's Ok button finishes the activity, so the screen stays
	 * until the user confirms the message.
	 */
	private void show_message_and_finish(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Information")
		.setMessage(message).setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				finish();
			}
		});
		alert.show();
	}
}
