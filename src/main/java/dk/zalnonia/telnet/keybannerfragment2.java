/*
 * Shows the entries of the shared myconfig.knap_b list as rows the user can check and drag to
 * reorder, and persists each change through myconfig.save_registry. onCreate loads the entries
 * into knaplist. onCreateView turns every non-null entry into a DataModel row and attaches the
 * listeners. A tap toggles one entry in place, while a drag or the reset menu item rewrites knap_b
 * and then rebuilds the whole list with load_list_again. Pressing Back replaces this fragment with
 * a Settingsfragment inside connect_detail_container.
 */
package dk.zalnonia.telnet;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class keybannerfragment2 extends Fragment {

	private static final boolean DEBUG = false;

	private View rootView;
	
	/**
	 * Copy of the myconfig entries, where an "x" prefix means checked; onCreate and
	 * load_list_again each reload it.
	 */
	private String knaplist[] = null;
	
	
	
	private CustomAdapter  adapter ;

	/**
	 * Row models in the same order as the non-null knaplist entries, so a clicked position picks
	 * its row here directly.
	 */
	ArrayList<DataModel> dataModels;
	private TouchInterceptor mList;

	ListView listView;
	
	
 /**
  * Rotates the entries between from and to by one slot so the dragged entry lands at to. Example
  * with [A,B,C,D], from 3 and to 1: dif is -1, slot 3 takes C, slot 2 takes B, then slot 1 gets D,
  * giving [A,D,B,C].
  */
 private TouchInterceptor.DropListener mDropListener =
		        new TouchInterceptor.DropListener() {
		            public void drop(int from, int to) {
		
		              if ( from == to) return;
		          	  int dif = 1;
		        	  if ( from >= to ) dif = -1;
		              
		              String moved = myconfig.knap_b[from];
		              
		              int i = from;
		              while ( i != to ) {
		            	  myconfig.knap_b[i] = myconfig.knap_b[i+dif];
		            	  i = i + dif;
		              }
		             
		             myconfig.knap_b[to] = moved;
		             
		             // Captured before the adapter is swapped, so that setSelection afterwards
		             // restores the same first visible row.
		             int first = listView.getFirstVisiblePosition();
		             myconfig.save_registry(getActivity());
		           
		             load_list_again();
		                            
		              listView.setSelection(first);
		              
		            }
		        };	
		

	 
	 
	 /**
	  * Reads knap_b again and replaces both dataModels and the adapter; it touches listView, so it
	  * must not run before onCreateView. Example: "xTab" gives a checked row "Tab", and "Esc"
	  * gives an unchecked row "Esc".
	  */
	 void load_list_again()
	 {

	     // Construct the data source
	   
		 knaplist = myconfig.get_knap_b_list();
		 
	     dataModels = new ArrayList<DataModel>();
	     
	     for ( int i = 0 ; i < knaplist.length ; i++)
	     {
	    	 // Null entries get no row, as in onCreateView.
	    	 if ( knaplist[i] == null ) continue;
	    	 if ( knaplist[i].startsWith("x")) dataModels.add(new DataModel(knaplist[i].substring(1),true));
	    	 else dataModels.add(new DataModel(knaplist[i],false));
	     }
	     
	     // Create the adapter to convert the array to views
	      adapter = new CustomAdapter(dataModels, getActivity());

	     listView.setAdapter(adapter);
	 }
	 
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		 inflater.inflate(R.menu.keybanner_menu, menu);

	 }
	 
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 // Required so that the menu callbacks below are called for this fragment.
		 setHasOptionsMenu(true);
			
		 // onCreateView iterates knaplist, so it must be filled here first.
		 knaplist = myconfig.get_knap_b_list();
	 }
	 
	 
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 
		 rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
		 
		 // Construct the data source
		 dataModels = new ArrayList<DataModel>();
		 
		 
		for ( int i = 0 ; i < knaplist.length; i++ ) 
		{
			if ( knaplist[i] != null ) 
			{
				if ( knaplist[i].startsWith("x"))
						{
							dataModels.add(new DataModel(knaplist[i].substring(1),true));
						}
				else		dataModels.add(new DataModel(knaplist[i],false));
				
			}
		}
		 
		 // Create the adapter to convert the array to views
		 adapter = new CustomAdapter(dataModels, getActivity());
		 listView= (ListView) rootView.findViewById(R.id.ListView1);

		// Set top and bottomMargin
		 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
		 // Margins of 120 px top and bottom; the same params object, taken from listView, is
		 // applied to rootView too.
		 params.setMargins(0, 120, 0, 120); //substitute parameters for left, top, right, bottom
		 rootView.setLayoutParams(params);
		 

		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view,
		    int position, long id) {
		   DataModel dataModel= dataModels.get(position);

		   // The row is flipped and redrawn first, then the new state goes to the same index of
		   // knap_b through change_knap_b and is saved.
		   dataModel.checked = !dataModel.checked;
		   adapter.notifyDataSetChanged();  // need to refresh listview 
		   
		   myconfig.change_knap_b( position,dataModel.checked);
		   
		   myconfig.save_registry(getActivity());
		    

		  }
		 });
		 
		 
		 
		 // ListView1 has to be a TouchInterceptor or this cast throws ClassCastException; the drop
		 // listener set on it is what rewrites knap_b after a drag.
		 mList = (TouchInterceptor) listView;
	     mList.setDropListener(mDropListener);
	    
	     registerForContextMenu(mList);
	     
	        // The list takes focus so that its OnKeyListener receives key presses.
	        listView.setFocusableInTouchMode(true);
	         listView.requestFocus();

	         listView.setOnKeyListener( new View.OnKeyListener( ) {

	             public boolean onKey( View listView, int keyCode, KeyEvent event ) {
	                 // Back is handled only on key-down and is consumed by returning true; any
	                 // other event returns false so normal handling goes on.
	                 if( event.getAction( ) == KeyEvent.ACTION_DOWN  ) {

	                     switch( keyCode ) {
	                         case KeyEvent.KEYCODE_BACK:
	                        	 
	                     
	 							// Swaps in a new Settingsfragment at connect_detail_container,
	 							// stores it in myconfig.nativeFragment and hides the action bar.
	 							FragmentManager fm = getFragmentManager();
	 						
	 							
	 							Settingsfragment settingsFragment = new Settingsfragment();
	 							myconfig.nativeFragment = settingsFragment;
	 						
	 							getActivity().getActionBar().hide();
	 							
	 							fm.beginTransaction()
	 							.replace(R.id.connect_detail_container, settingsFragment)
	 							.commit();
	                           return true;

	                     }
	                 }

	                 return false;
	             }
	         } );
	          

		 
	     return rootView;
	 }
	 
	 
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case R.id.help_item: 
		{

			do_help();
		}
		return true;
		
		case R.id.reset_item: 
		{
			// Restores the defaults of knap_b in myconfig, persists them, and rebuilds the rows so
			// they match.
			myconfig.reset_knaps_b();
			myconfig.save_registry(getActivity());
 		    load_list_again();

		}
		    
			
		return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
		
		
	}
	 
	 
		/**
		 * Shows a cancelable dialog with a WebView that loads the bundled asset
		 * helpbannerkeys.htm.
		 */
		void do_help() {
			
			final Dialog dialog = new Dialog(getActivity());
			
		
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View viewlayout = inflater.inflate(R.layout.helpdialog, null);

			dialog.setContentView(viewlayout);
			dialog.setTitle("Help");
			dialog.setCancelable(true);
		
			WebView  view = (WebView )viewlayout.findViewById(R.id.myweb);
  	
			
			view.loadUrl("file:///android_asset/helpbannerkeys.htm");
 
		
			dialog.show();
		}
		
		
	
}
