/* Stand-in for the JSON API's array type, which can't be had here: a JSON array as a list. */
package com.ibm.nosql.json.api;

import java.util.ArrayList;

public class BasicDBList extends ArrayList<Object> {

	/** The element at an index given as text, such as "0". */
	public Object get(String index) {
		return get(Integer.parseInt(index));
	}
}
