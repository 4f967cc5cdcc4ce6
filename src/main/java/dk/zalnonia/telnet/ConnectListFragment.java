/*
 * Lists DummyContent.ITEMS and passes the id of a tapped item to the holding activity through
 * Callbacks. mCallbacks points at the activity only between onAttach and onDetach; at other times
 * it is a no-op object, so a click then does nothing. The activated position is saved in
 * onSaveInstanceState and restored in onViewCreated, once the list view exists.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.zalnonia.telnet.dummy.DummyContent;

/**
 * The main menu list (DummyContent's items). The activity that holds it implements {@link Callbacks} and is told
 * which item was chosen.
 */
public class ConnectListFragment extends ListFragment {

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Starts as the no-op, so a callback that comes before onAttach does no harm.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * INVALID_POSITION means nothing is activated, and in that case nothing is saved.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Implemented by the activity that holds this fragment.
	 */
	public interface Callbacks {
		void onItemSelected(String id);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, DummyContent.ITEMS));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement Callbacks fails at attach time instead of at the
		// first click.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position indexes ITEMS, the same list the adapter shows, so row and id match.
		mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * In two-pane mode the chosen item stays 'activated'.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// An invalid position clears the check on the row that was activated before, rather than
		// checking a row.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}
}
