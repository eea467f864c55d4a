// Stand-in for the platform's JDOM element, over a W3C DOM element: attributes (null when absent) and named children.
package com.matrixone.jdom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Element {
	private final org.w3c.dom.Element _elem;

	Element(org.w3c.dom.Element elem) {
		_elem = elem;
	}

	public String getAttributeValue(String name) {
		return _elem.hasAttribute(name) ? _elem.getAttribute(name) : null;
	}

	public List<Element> getChildren(String name) {
		List<Element> res = new ArrayList<>();
		for (Node n = _elem.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof org.w3c.dom.Element && n.getNodeName().equals(name))
				res.add(new Element((org.w3c.dom.Element) n));
		return res;
	}
}
