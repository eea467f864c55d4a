// Stand-in for the platform's volatile Knowledgeware instance: holds the values of its type's attributes, and of
// the attributes added to it.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;

public class KweInstanceVolatile implements IKweInstance, IKweDynamicAttributes {
	private final IKweType _type;
	private final Map<String, IKweType> _attributes = new LinkedHashMap<>();
	private final Map<String, IKweValue> _values = new HashMap<>();

	/** With initialize, every attribute of the type starts with its type's default value. */
	public KweInstanceVolatile(Context ctx, IKweType type, boolean initialize) {
		_type = type;
		type.getAttributes(true).forEach((n, a) -> {
			_attributes.put(n, a.getType());
			if (initialize && a.getType() != null)
				_values.put(n, a.getType().createNonNullValue(ctx, null));
		});
	}

	boolean hasAttribute(String name) {
		return _attributes.containsKey(name);
	}

	@Override
	public void addAttribute(String name, IKweType type) {
		_attributes.put(name, type);
	}

	@Override
	public IKweType[] listSupportedTypes() {
		return new IKweType[] { _type };
	}

	@Override
	public IKweType getType() {
		return _type;
	}

	@Override
	public IKweValue getValue(Object ctx, String attrName) {
		return _values.get(attrName);
	}

	@Override
	public int setValue(Object ctx, String attrName, IKweValue value) {
		if (!_attributes.containsKey(attrName))
			return 1;
		_values.put(attrName, value);
		return 0;
	}

	@Override
	public Object getRealObject() {
		return null;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public boolean isSupportingType(IKweType type) {
		return type != null && _type.isaKindOf(type);
	}
}
