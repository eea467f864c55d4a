// Stand-in for the platform's list of attribute values.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
}
