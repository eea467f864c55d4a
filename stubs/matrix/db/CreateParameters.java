// Stand-in for the platform's creation parameters: creates a business object in the stand-in database.
package matrix.db;

import matrix.util.MatrixException;

public class CreateParameters {
	private String _type, _name, _revision, _vault, _policy;
	private AttributeList _attributes = new AttributeList();

	public static CreateParameters getParams() {
		return new CreateParameters();
	}

	public CreateParameters setType(String type) { _type = type; return this; }
	public CreateParameters setName(String name) { _name = name; return this; }
	public CreateParameters setRevision(String revision) { _revision = revision; return this; }
	public CreateParameters setVault(String vault) { _vault = vault; return this; }
	public CreateParameters setPolicy(String policy) { _policy = policy; return this; }
	public CreateParameters setAttributeList(AttributeList attributes) { _attributes = attributes; return this; }

	/** The revision defaults to the first one of the policy's sequence; type, name and revision are unique. */
	public BusinessObject create(Context ctx) throws MatrixException {
		String rev = _revision != null ? _revision : new Policy(_policy).getRevisionString(ctx, 0, 0);
		if (Store.find(_type, _name, rev) != null)
			throw new MatrixException("Business object " + _type + " " + _name + " " + rev + " already exists");
		BusinessObject bo = new BusinessObject(Store.create(ctx, _type, _name, rev, _policy, _vault).id);
		bo.setAttributeValues(ctx, _attributes);
		return bo;
	}
}
