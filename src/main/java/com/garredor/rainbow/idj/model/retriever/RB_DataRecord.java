/*
 * Holds one cached payload string and the time it was stored, built either from a stored [String,
 * Date] list or directly from both values.
 */
package com.garredor.rainbow.idj.model.retriever;

import java.util.ArrayList;
import java.util.Date;

public class RB_DataRecord {
	private String m_data;
	private Date m_TimeStamp;

	public RB_DataRecord(final ArrayList<Object> entries) {

		// With fewer than two entries both fields stay null, and getAge then throws a
		// NullPointerException.
		if (entries.size() >= 2) {
			this.m_data = (String) entries.get(0);
			System.err.println("Extracting : " + this.m_data);
			this.m_TimeStamp = (Date) entries.get(1);
		}
	}

	public RB_DataRecord(final String p_data, final Date p_TimeStamp) {
		this.m_data = p_data;
		this.m_TimeStamp = p_TimeStamp;
	}

	/**
	 * Whole seconds since the epoch, truncated: a 12345 ms timestamp gives 12.
	 */
	public long getAge() {
		return this.m_TimeStamp.getTime() / 1000;
	}

	public String getData() {
		return this.m_data;
	}

	public Date getTimeStamp() {
		return this.m_TimeStamp;
	}
}
