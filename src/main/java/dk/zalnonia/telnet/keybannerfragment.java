/*
 * Shows the entries of the shared myconfig.knap_a list as a list the user can check and drag to
 * reorder, and writes each change back through myconfig. onCreate reads the list. onCreateView
 * then builds one DataModel row per non-null entry and attaches the click, drop and key listeners.
 * A click toggles an entry, a drop moves it, and the reset menu item restores the defaults; each
 * is followed by save_registry, and drops and resets also rebuild every row through
 * load_list_again. The Back key swaps this fragment for a Settingsfragment in
 * connect_detail_container.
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

public class keybannerfragment extends Fragment {

	private static final boolean DEBUG = false;

	private View rootView;
	
	/**
	 * Snapshot of the entries from myconfig, where a leading "x" marks an entry as checked;
	 * onCreate and load_list_again refresh it.
	 */
	private String knaplist[] = null;
	
	
	
	private CustomAdapter  adapter ;

	/**
	 * Rows shown by adapter, in the order of the non-null entries of knaplist; the click handler
	 * indexes it by list position.
	 */
	ArrayList<DataModel> dataModels;
	private TouchInterceptor mList;

	ListView listView;
	
	
 /**
  * Moves the entry at from to slot to and shifts the entries in between one step back toward from.
  * Example with [A,B,C,D], from 1 and to 3: dif is 1, slots 1 and 2 take C and D, then slot 3 gets
  * B, giving [A,C,D,B].
  */
 private TouchInterceptor.DropListener mDropListener =
		        new TouchInterceptor.DropListener() {
		            public void drop(int from, int to) {
		
		              if ( from == to) return;
		          	  int dif = 1;
		        	  if ( from >= to ) dif = -1;
		              
		              String moved = myconfig.knap_a[from];
		              
		              int i = from;
		              while ( i != to ) {
		            	  myconfig.knap_a[i] = myconfig.knap_a[i+dif];
		            	  i = i + dif;
		              }
		             
		             myconfig.knap_a[to] = moved;
		             
		             // Read before the adapter is replaced, so that setSelection can bring back
		             // the same first visible row.
		             int first = listView.getFirstVisiblePosition();
		             myconfig.save_registry(getActivity());
		           
		             load_list_again();
		             
		             listView.setSelection(first);

		            }
		        };	
		

	 
	 
	 /**
	  * Rebuilds dataModels and a new adapter from the current myconfig list, and it uses listView,
	  * so it only works after onCreateView. Example: "xF1" becomes row "F1" checked, and "F2"
	  * becomes row "F2" unchecked.
	  */
	 void load_list_again()
	 {

	     // Construct the data source
	      knaplist = myconfig.get_knap_a_list();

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

		 // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
		 // for this fragment.
		 setHasOptionsMenu(true);
			
		  // Loaded here because onCreateView walks knaplist and runs after onCreate.
		  knaplist = myconfig.get_knap_a_list();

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
		 // Sets 120 px top and bottom margins; this params object belongs to listView and is also
		 // set on rootView.
		 params.setMargins(0, 120, 0, 120); //substitute parameters for left, top, right, bottom
		 rootView.setLayoutParams(params);
		 

		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view,
		    int position, long id) {
		   DataModel dataModel= dataModels.get(position);

		   // Flips the in-memory row and redraws it, then stores the new state at the same
		   // position in myconfig and persists it.
		   dataModel.checked = !dataModel.checked;
		   adapter.notifyDataSetChanged();  // need to refresh listview 
		   
		   myconfig.change_knap_a( position,dataModel.checked);
		   
		   myconfig.save_registry(getActivity());
		    

		  }
		 });
		 
		 
		 
		 // ListView1 in the layout must be a TouchInterceptor or this cast throws
		 // ClassCastException; its drop listener is what turns drags into changes of
		 // myconfig.knap_a.
		 mList = (TouchInterceptor) listView;
	     mList.setDropListener(mDropListener);
	    
	     registerForContextMenu(mList);
 
         // The list must hold focus to receive key events through the OnKeyListener below.
         listView.setFocusableInTouchMode(true);
         listView.requestFocus();

         listView.setOnKeyListener( new View.OnKeyListener( ) {

             public boolean onKey( View listView, int keyCode, KeyEvent event ) {
                 // Only the key-down of Back is handled and consumed; any other event returns
                 // false so normal handling goes on.
                 if( event.getAction( ) == KeyEvent.ACTION_DOWN  ) {

                     switch( keyCode ) {
                         case KeyEvent.KEYCODE_BACK:
                        	 
                     
 							// Puts a new Settingsfragment in connect_detail_container in place of
 							// this fragment, stores it in myconfig.nativeFragment and hides the
 							// action bar.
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
			// Writes the defaults into myconfig, persists them, and rebuilds the rows so the list
			// matches.
			myconfig.reset_knaps_a();
			myconfig.save_registry(getActivity());
 		    load_list_again();

		}
		    
			
		return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
		
		
	}
	 
		/**
		 * Opens a cancelable dialog whose WebView shows the bundled asset helpbannerkeys.htm.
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
