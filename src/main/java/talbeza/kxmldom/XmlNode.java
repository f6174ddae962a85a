package talbeza.kxmldom;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlNode {
	public final String name;
	public String text;
	/**
	 * children stays null until a first child is added; every method here treats null as no
	 * children.
	 */
	Vector children;
	Hashtable attributes;

	public XmlNode(String name) {
		if (name == null) {
			throw new NullPointerException();
		}

		if ("".equals(name)) {
			throw new IllegalArgumentException();
		}

		this.name = name;
		attributes = new Hashtable();
	}

	public XmlNode[] getChildren(String name) {
		Vector nlist = new Vector();
		XmlNode n;

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				n = (XmlNode) children.elementAt(i);

				if (n.name.equals(name)) {
					nlist.addElement(n);
				}
			}
		}

		XmlNode[] narr = new XmlNode[nlist.size()];
		nlist.copyInto(narr);
		return narr;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public XmlNode[] getChildren() {
		if (children != null) {
			XmlNode[] narr = new XmlNode[children.size()];
			children.copyInto(narr);
			return narr;
		} else {
			return new XmlNode[0];
		}
	}

	public XmlNode getFirstChild() {
		if (children != null && children.size() > 0) {
			return (XmlNode) children.elementAt(0);
		}

		return null;
	}
	
	public XmlNode replaceChild(String id, XmlNode replaceNode) {
		if (replaceNode == null)
			return this;

		if (children != null) {
			XmlNode xn;

			for (int i = 0; i < children.size(); i++) {
				xn = (XmlNode) children.elementAt(i);
				// find replacement
				if (xn.name.equals(id)) {
					// Every match at any depth gets the same replaceNode instance, and a replaced
					// node is not searched further.
					children.setElementAt(replaceNode, i);
				}
				// check recursive
				else {
					xn.replaceChild(id, replaceNode);
				}
			}
			return this;
		} else {
			return this;
		}
	}

	/**
	 * This method will replace variable text in all attributes of this node
	 * and all children
	 * 
	 * @param id
	 *            id search string like "num" to replace %num%
	 * @param newText
	 *            replacement
	 * @param exactMatch
	 *            only replace attribute values that equal the whole pattern
	 */
	public void replaceText(String id, String newText, boolean exactMatch) {
		// check attributes
		Enumeration keys = this.attributes.keys();
		String key;
		String value;
		int pos;

		// check each attribute for the %id% pattern
		while (keys.hasMoreElements()) {
			// replace field value in attributes
			key = (String) keys.nextElement();
			value = (String) attributes.get(key);
			// Only attribute values change, never node text. In exact mode a null newText throws,
			// since Hashtable rejects null values.
			if (exactMatch) {
				// check for exact source value match
				if (("%" + id + "%").equals(value)) {
					// replace source with replacement using same key
					attributes.put(key, newText);
				}
			} else {
				// check for partial match
				if ((pos = value.indexOf("%" + id + "%")) > -1) {
					// replace parts
					value = value.substring(0, pos) + newText
							+ (value.substring(pos + id.length() + 2));
					// replace source with replacement using same key
					attributes.put(key, value);
				}
			}
		}

		if (children != null) {
			XmlNode xn;

			for (int i = 0; i < children.size(); i++) {
				xn = (XmlNode) children.elementAt(i);
				// replace children recursive
				xn.replaceText(id, newText, exactMatch);
			}
		}
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String toString() {
		String xml = "<" + name;
		Enumeration enu = attributes.keys();
		String key;
		String value;

		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			value = (String) attributes.get(key);
			xml = xml + " " + key + "=" + '"' + value + '"';
		}

		// "/>" is written only when the children vector exists but is empty; a leaf whose children
		// is null prints an open and close pair.
		if (text == null && children != null && children.size() == 0) {
			return xml + "/>";
		}

		xml += (">");

		if (text != null) {
			xml += text;
		}

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				xml += (children.elementAt(i)).toString();
			}
		}

		xml += ("</" + name + ">");

		return xml;
	}
}
