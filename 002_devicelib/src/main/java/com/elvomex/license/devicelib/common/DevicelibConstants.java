/*
 * Holds one shared constant, the user-agent string for this client.
 */
package com.elvomex.license.devicelib.common;

public interface DevicelibConstants {
    String USER_AGENT = "MT.DevicelibClient/2010-04-14";
}
