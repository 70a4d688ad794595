package brataza;

import java.util.ArrayList;
import java.util.List;

public class PeakFilterMasses {
	// Returns the values without names, joined by '|'.
	public static String serializeToRule(String str) {
		List<String> result = new ArrayList<String>();
		
		String[] tokens = str.split("\n");
		for (String token : tokens) {
			if (token.startsWith("%"))
				continue;
			if (token.isEmpty())
				continue;
			String[] name_and_value = token.split("/");
			if (name_and_value.length == 2)
				result.add(name_and_value[1]);
			else if (name_and_value.length == 1)
				result.add(name_and_value[0]);
			// otherwise, just skip, it was some kind of bad format...
		}
		
		if (result.isEmpty()) {
			return "";
		}
		return String.join("|", result);
	}
}
