/*
 * Computes a file's hex MD5 checksum, logging failures instead of throwing them.
 */
package com.elvomex.license.devicelib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DevicelibUtil {
	private Log log = LogFactory.getLog(DevicelibUtil.class);
	/**
	 * Calculates MD5 checksum from provided file
	 * @param resource file to calculate checksum for
	 * @return MD5 checksum in Hex format
	 */
    public String calcMD5sum(File resource) {
        // Stays null if opening or reading fails, so callers get null rather than an exception.
        String md5 = null;
        InputStream is = null;
            try {
            	is = new BufferedInputStream(new FileInputStream(resource));
            	log.debug("Calculating MD5SUM for InputStream, file "+resource.getName());
            	// Reads the whole stream and returns the digest as lowercase hex.
            	md5 =  DigestUtils.md5Hex(is);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				
			} finally {
				// Close only if the open succeeded; a close failure is logged and the checksum is
				// still returned.
				if (null != is) {
					try {
						is.close();
					} catch (IOException ioe) {
						log.error("Problem closing file.", ioe);
					}
					is = null;
				}
		    }
            return md5;
    }

}
