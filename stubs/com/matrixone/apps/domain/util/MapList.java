// Stand-in for the platform's list of maps (search results).
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList<Map> {
}
