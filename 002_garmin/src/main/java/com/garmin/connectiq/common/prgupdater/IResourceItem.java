/*
 * Contract for resource-section items that serialize themselves and report their byte size.
 */
package com.garmin.connectiq.common.prgupdater;

import java.io.DataOutputStream;

public interface IResourceItem {
	public void write(DataOutputStream outputStream) throws Exception;
	public int getSizeInBytes();
}
