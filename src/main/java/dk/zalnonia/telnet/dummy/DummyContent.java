/*
 * Builds the menu once, when the class loads: each entry goes into ITEMS in list order and into
 * ITEM_MAP under its id, so a row's position and a lookup by id reach the same item. The ids skip
 * 4 to 6, so position and id differ from Network status on.
 */
package dk.zalnonia.telnet.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of the main menu list. Each id is the number that MainActivity.onItemSelected switches on.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

	static {
		addItem(new DummyItem("1", "Connect"));
		addItem(new DummyItem("2", "Configure"));
		addItem(new DummyItem("3", "Settings"));
		addItem(new DummyItem("7", "Network status"));
		addItem(new DummyItem("8", "Help"));
		addItem(new DummyItem("9", "About"));
		addItem(new DummyItem("10", "Lock/Unlock"));
	}

	private static void addItem(DummyItem item) {
		ITEMS.add(item);
		// A duplicate id would replace the map entry but stay twice in the list.
		ITEM_MAP.put(item.id, item);
	}

	/**
	 * One menu entry.
	 */
	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
