// Stand-in for the platform's connection parameters: relationship type, direction, target and attributes.
package matrix.db;

public class ConnectParameters {
	boolean _from = true;
	String _relType;
	BusinessObject _target;
	AttributeList _attributes = new AttributeList();

	public static ConnectParameters getParams() {
		return new ConnectParameters();
	}

	public ConnectParameters setFrom(boolean from) { _from = from; return this; }
	public ConnectParameters setRelType(String type) { _relType = type; return this; }
	public ConnectParameters setTarget(BusinessObject target) { _target = target; return this; }
	public ConnectParameters setAttributeList(AttributeList attributes) { _attributes = attributes; return this; }
}
