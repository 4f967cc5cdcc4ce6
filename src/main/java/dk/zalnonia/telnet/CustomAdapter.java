package dk.zalnonia.telnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the key banner lists: the key's name and a checkbox that shows whether the key is on
 * the banner. The checkbox takes no clicks; a tap on the row goes to the list's item listener.
 */
public class CustomAdapter extends ArrayAdapter<DataModel> {
	public CustomAdapter(ArrayList<DataModel> data, Context context) {
		super(context, R.layout.keybanner_row, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.keybanner_row, parent, false);

		DataModel dataModel = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(dataModel.name);
		((CheckBox) convertView.findViewById(R.id.checkBox)).setChecked(dataModel.checked);
		return convertView;
	}
}
