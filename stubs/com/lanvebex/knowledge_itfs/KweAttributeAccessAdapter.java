// Stand-in for the platform's base of attribute accesses: hands reads and writes to the subclass.
package com.lanvebex.knowledge_itfs;

public abstract class KweAttributeAccessAdapter implements IKweAttributeAccess {
	protected abstract IKweValue getValueInternal(Object ctx, IKweInstance inst, String attrName);

	protected abstract int setValueInternal(Object ctx, IKweInstance inst, String attrName, IKweValue value);

	@Override
	public IKweValue getValue(Object ctx, IKweInstance inst, String attrName) {
		return getValueInternal(ctx, inst, attrName);
	}

	@Override
	public int setValue(Object ctx, IKweInstance inst, String attrName, IKweValue value) {
		return setValueInternal(ctx, inst, attrName, value);
	}
}
