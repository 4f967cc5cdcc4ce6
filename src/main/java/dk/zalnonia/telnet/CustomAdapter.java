package dk.zalnonia.telnet;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> {
	public CustomAdapter(ArrayList<DataModel> data, Context context) {
		super(context, 0, data);
	}
}
