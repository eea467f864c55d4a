// Stand-in for the platform's list of strings (selects, value lists).
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {
	public StringList() {
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public static StringList asList(String... values) {
		return new StringList(values);
	}
}
