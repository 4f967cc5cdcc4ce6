package dk.zalnonia.telnet;

import android.os.Bundle;

/**
 * Single-pane screen for one menu item ("item_id"), started by MainActivity when its layout has no detail pane.
 * It makes MainActivity's own choice of screen, shown in this screen's detail container.
 */
public class phoneActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_detail);
		if (savedInstanceState == null) {
			onItemSelected(getIntent().getStringExtra("item_id"));
		}
	}
}
