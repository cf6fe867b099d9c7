/*
 * Header name strings for the LICENSE, VMPATH and PAGE_IMPRESSIONS keys.
 */
package com.elvomex.license.devicelib.common;

public interface ElvomexHeaders {
	public static final String LICENSE = "MT-DEVLIB-LICENSE";
	public static final String VMPATH = "MT-DEVLIB-VMPATH";
	public static final String PAGE_IMPRESSIONS = "MT-DEVLIB-IMPR";
}
