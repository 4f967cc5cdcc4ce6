/*
 * Shows the about screen. onCreate loads the saved configuration, shows the about layout and makes
 * the OK button return RESULT_OK and close. It then hands the window's root view and the loaded
 * config to the static show_about. show_about turns the web and mail lines into clickable links
 * and writes the license text, picked by static flags on myconfig and, in one branch, by
 * config.check_license(). Because show_about is static and takes its root view as a parameter, any
 * view that holds the same layout can be filled this way.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyAboutActivity extends Activity 
{
	private myconfig					config;
	private static final boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The config must be loaded before show_about runs, because the licensed branches read the
		// license name, lictype and evaluation text from it.
		config = new myconfig();
		config.load_registry(getBaseContext(), false);

		setContentView(R.layout.myabout);

		populateWidgets();

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setResult(RESULT_OK);
				finish();
			}
		});

		// This runs after setContentView, so lookups from the decor view find the myabout widgets
		// anywhere in the window.
		show_about(getWindow().getDecorView(), config);
	}

	/**
	 * Fills R.layout.myabout's views under root: the links and the license lines. aboutfragment shows the
	 * same in the detail pane.
	 */
	static void show_about(View root, myconfig config)
	{
		TextView link = (TextView) root.findViewById(R.id.www);
		Linkify.addLinks(link, Linkify.ALL);

		link = (TextView) root.findViewById(R.id.mail);
		Linkify.addLinks(link, Linkify.ALL);
		
		// There are three cases. When is_mocha_store() is false, the text depends only on static
		// flags. Otherwise config.check_license() picks either the evaluation text or the licensee
		// details.
		if (myconfig.is_mocha_store()==false)
		{
			if (myconfig.is_lite)
			{
				TextView t = (TextView) root.findViewById(R.id.licinfo);
				// The store flags are tested in a fixed order and the first true one wins. When
				// none is set, the last text is used.
				if (myconfig.is_amazon_store)
					t.setText("This is LITE version of Mocha telnet from Amazon Appstore. A paid version with more telnet keys (f1-f24) can be ordered at Amazon Appstore.");
				else if (myconfig.is_blackberry_store)
					t.setText("This is LITE version of Mocha telnet from the BlackBerry App World. A paid version with more telnet keys (f1-f24) can be ordered at BlackBerry App World.");
				else if (myconfig.is_samsung_store)
					t.setText("This is LITE version of Mocha telnet from the Samsung store. A paid version with more telnet keys (f1-f24) can be ordered at Samsung store.");
				else
					t.setText("This is LITE version of Mocha telnet from the Google Play store. A paid version with more telnet keys (f1-f24) can be ordered at Google Play.");

				// The lite text fits on one line, so the second line is blanked.
				TextView t2 = (TextView) root.findViewById(R.id.licinfo2);
				t2.setText("");
			}
			else
			{
				// Only the first line is set here, so licinfo2 and licinfo3 keep whatever the
				// layout holds.
				TextView t = (TextView) root.findViewById(R.id.licinfo);
				if (myconfig.is_amazon_store)
					t.setText("This product was purchased at Amazon Appstore for Android.");
				else if (myconfig.is_blackberry_store)
					t.setText("This product was purchased at BlackBerry App World.");
				else if (myconfig.is_samsung_store)
					t.setText("This product was purchased at Samsung store.");
				else
					t.setText("This product was purchased at Google Play.");
			}				
		}
		else if (config.check_license()==false)
		{
			TextView t = (TextView) root.findViewById(R.id.licinfo);
			t.setText("This is fully functional version of Mocha Telnet. Can only be used with a valid license key. New customers should use the version at Google Play");
			
			TextView t2 = (TextView) root.findViewById(R.id.licinfo2);
			// The second line shows the string that get_eval_days returns.
			t2.setText(config.get_eval_days());
		}
		else
		{
			TextView t = (TextView) root.findViewById(R.id.licinfo);
			t.setText("This product is licensed to:");
			
			TextView t2 = (TextView) root.findViewById(R.id.licinfo2);
			t2.setText(config.param_licensename);

			TextView t3 = (TextView) root.findViewById(R.id.licinfo3);
			// A lictype of 0 means a company license. Any other value is printed as a count, so
			// lictype 5 gives "Type: 5 single user license".
			if (config.lictype==0)
				t3.setText("Type: Company license");
			else
			{
				String s = new String("Type: "+config.lictype+" single user license");
				t3.setText(s);
			}
			
		}
	}

	/**
	 * Empty; all about text is written by show_about instead.
	 */
	private void populateWidgets() 
	{
	}

	protected void onStop() {
		super.onStop();
	}

}
