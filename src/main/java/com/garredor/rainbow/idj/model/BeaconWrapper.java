/*
 * Pairs a beacon record from the API with the physical beacon seen at runtime and a scan region
 * built from the record. Most getters read straight through to the wrapped record.
 */
package com.garredor.rainbow.idj.model;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class BeaconWrapper {

	private Beacon _physicalBeacon;
	private com.garredor.rainbow.api.types.Beacon _beacon;
	private Region _region;

	public BeaconWrapper(com.garredor.rainbow.api.types.Beacon apiBeacon) {
		_beacon = apiBeacon;
	}

	public int getId() {
		return _beacon.getId();
	}

	public String getImageUrl() {
		return _beacon.getImageUrl();
	}

	public String getInternalLink() {
		return _beacon.getInternalLink();
	}

	public int getLinkedElementId() {
		return _beacon.getLinkedElementId();
	}

	public Beacon getPhysicalBeacon() {
		return _physicalBeacon;
	}

	public String getTitle() {
		return _beacon.getTitle();
	}

	/**
	 * The region is built on the first call and then cached. Its id is the beacon id as text, so
	 * id 12 gives "12". It matches on the UUID alone, and the two null identifiers act as
	 * wildcards.
	 */
	public Region get_region() {
		if (_region == null) {
			_region = new Region("" + _beacon.getId(),
					Identifier.parse(_beacon.getUuid()), null, null);
		}
		return _region;
	}

	public void setPhysicalBeacon(Beacon physicalBeacon) {
		_physicalBeacon = physicalBeacon;
	}
}
