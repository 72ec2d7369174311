/*
 * Holds one shared list of navigation pages, built when the class loads, so a page URL can be
 * mapped to its element and to its parent's URL for going back. Lookups scan the list in insertion
 * order and return the first case-insensitive URL match.
 */
package com.zalrotec.meetup.navigation;

import java.util.ArrayList;
import java.util.List;

public class NavigationController {

	private static final NavigationController navigationController;

	static {
		// A failure here is rethrown as a RuntimeException carrying only the original message.
		try { navigationController = new NavigationController(); }
		catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private List<NavigationElement> allElements;

	private NavigationController() {
		allElements = new ArrayList<NavigationElement>();
		initNavigationElements();
	}

	public static NavigationController getInstance() {
		return navigationController;
	}

	private void initNavigationElements() {
		NavigationElement neContent = new NavigationElement("Content", "Content.html");
		NavigationElement neContent2 = new NavigationElement("Content 2", "Content2.html");
		neContent.AddChild(neContent2);

		allElements.add(neContent);
		allElements.add(neContent2);
	}

	public NavigationElement getActiveNavigationElement(String url) {
		NavigationElement curr = null;

		for (NavigationElement ne : allElements) {
			// For example "content2.HTML" matches "Content2.html"; url must not be null.
			if (url.toLowerCase().equals(ne.getUrl().toLowerCase())) {
				curr = ne;
				break;
			}
		}
		return curr;
	}

	public String getPreviousUrl(String currentUrl) {
		NavigationElement ne = this.getActiveNavigationElement(currentUrl);
		// For "Content2.html" this gives "Content.html"; an unknown URL or a top-level page gives
		// null.
		return ne == null || ne.getParent() == null ? null : ne.getParent().getUrl();
	}
}
