/* Stand-in for the JSON API's object type, which can't be had here: a JSON object as a map. */
package com.ibm.nosql.json.api;

import java.util.LinkedHashMap;

public class BasicDBObject extends LinkedHashMap<String, Object> {
}
