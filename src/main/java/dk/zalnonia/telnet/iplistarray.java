/*
 * Builds the rows of the host list. Each row shows the iplist text as its title, the entry's name
 * as the description when that name is non-empty, and a fixed icon. Rows are recycled through a
 * view cache held in the row's tag, and the row layout depends on myconfig.configure_flag at the
 * moment a row is first inflated.
 */
package dk.zalnonia.telnet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for the host list. Each row's title comes from iplist[position] and its
 * description from myconfig.hostary[position], so hostary must have at least as many entries as
 * iplist.
 */
public class iplistarray extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] iplist;
	
	private final static boolean DEBUG = false;

	public iplistarray(Activity context, String[] iplist)
	{
		super(context, R.layout.lvrowlayout2, iplist);

		this.context = context;
		this.iplist = iplist;
	}

	/**
	 * Holds a row's child views, so recycled rows skip the findViewById lookups.
	 */
	static class ViewContainer {
		public TextView txtTitle;
		public ImageView imageView;
		public TextView txtDescription;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{			    

	  	ViewContainer viewContainer;
		  if(convertView == null){
		   LayoutInflater inflater = context.getLayoutInflater();
		   
		   // The flag is read only when a new row is inflated; a recycled row keeps the layout it
		   // was made with, even if the flag has changed since.
		   if (myconfig.configure_flag==true) convertView = inflater.inflate(R.layout.lvrowlayout2, null,true);
		   else convertView = inflater.inflate(R.layout.lvrowlayout2_connect, null,true);
			
		   viewContainer = new ViewContainer();
		   viewContainer.txtTitle = (TextView)convertView.findViewById(R.id.txtPresidentName);
		   viewContainer.txtDescription = (TextView)convertView.findViewById(R.id.txtDescription);
		   viewContainer.imageView = (ImageView)convertView.findViewById(R.id.icon);

		   convertView.setTag(viewContainer);
		  } 
		  else{
		   viewContainer = (ViewContainer) convertView.getTag();
		  }
		  
		  // fill the elements
		  String  description = "";
		   // A null or empty name gives an empty description, so a reused row never shows the name
		   // of the entry it showed before.
		   if (myconfig.hostary[position].name != null && myconfig.hostary[position].name.length() > 0) 
			 	   description = myconfig.hostary[position].name;
		   
		  viewContainer.txtTitle.setText(iplist[position]);
		  viewContainer.txtDescription.setText(description);
		  viewContainer.imageView.setImageResource(R.drawable.picon);
		  
		return convertView;
	}
}
