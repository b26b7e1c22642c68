/*
 * Package-private contract whose implementers supply two Dev_MountInfo.DevInfo values, internal
 * and external.
 */
package com.jalmelix.iusbcam_11;

interface IDev {
	public Dev_MountInfo.DevInfo getInternalInfo();
	public Dev_MountInfo.DevInfo getExternalInfo();
}
