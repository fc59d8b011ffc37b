/*
 * Lists the kinds of service data, each with an id equal to its declaration position.
 */
package com.garredor.rainbow.idj.gui;

/**
 * Kind of data a service can handle.
 * 
 */
public enum RB_SubscribedServiceType {
	Description(0),
	Information(1),
	Map(2),
	NewsFeed(3),
	Schedule(4),
	Register(5),
	Photos(6),
	DescriptionList(7),
	LAST(8);
	
	private int m_id = 0;
	
	RB_SubscribedServiceType(final int id) {
		m_id = id;	
	}
	
	public static RB_SubscribedServiceType typeFromID(final int id) {
		// Indexes values() directly, so an id maps by position. For example, 3 gives NewsFeed, and
		// an out-of-range id throws.
		return RB_SubscribedServiceType.values()[id];
	}

	public int getID() {
		return m_id;
	}
}
