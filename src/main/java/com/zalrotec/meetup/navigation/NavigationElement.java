/*
 * Represents a named page URL as a node in a tree, holding its children and a link back to its
 * parent.
 */
package com.zalrotec.meetup.navigation;

import java.util.ArrayList;
import java.util.List;

public class NavigationElement {

	public String getName() {
		return _name;
	}

	public String getUrl() {
		return _url;
	}

	public List<NavigationElement> getChildren() {
		return _childs;
	}

	public NavigationElement getParent() {
		return _parent;
	}

	public void setParent(NavigationElement parent) {
		_parent = parent;		
	}

	private String _name;
	private String _url;
	private List<NavigationElement> _childs;
	private NavigationElement _parent;

	public NavigationElement(String name, String url) {
		_name = name;
		_url = url;
		_childs = new ArrayList<NavigationElement>();
		_parent = null;
	}

	/**
	 * Sets the parent before adding, so getParent on the child returns this element.
	 */
	public void AddChild(NavigationElement element) {
		element.setParent(this);
		_childs.add(element);
	}

}
