package dk.zalnonia.telnet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * About (menu item 9): what MyAboutActivity shows, in the detail pane. The pane has nothing to close, so its
 * Ok button is hidden.
 */
public class aboutfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myabout, container, false);

		myconfig config = new myconfig();
		// loaded before the license lines are chosen, as MyAboutActivity does
		config.load_registry(getActivity().getBaseContext(), false);

		view.findViewById(R.id.btnOk).setVisibility(View.GONE);
		MyAboutActivity.show_about(view, config);
		return view;
	}
}
