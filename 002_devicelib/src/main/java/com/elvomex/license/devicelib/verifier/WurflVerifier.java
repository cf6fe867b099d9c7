package com.elvomex.license.devicelib.verifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WurflVerifier implements DeviceLibVerifier {
	private Log log;
	/**
	 * Used only to build the path in the debug message.
	 */
	private final String pathSeparator = System.getProperty("file.separator");

	public WurflVerifier() {
		log = LogFactory.getLog(WurflVerifier.class);
	}

	/**
	 * Validates whether provided file is Elvomex Device Library (WURFL)
	 * file by checking date and whether file ends with /wurfl or /wurfl_patch
	 * tag.
	 *
	 * @param filename
	 * @param folder
	 * @return true if file is valid
	 */

	public boolean verify(String filename, String folder) {

		boolean ret = false;
		File file = new File(folder, filename);
		
		// A missing file returns false without logging an error.
		if (file.exists()) {
			log.debug("Validating Elvomex Device Library (WURFL) file "+folder+pathSeparator+filename);
			FileInputStream fis = null;
			BufferedReader in = null;
			try {
				fis = new FileInputStream(file);
				in = new BufferedReader(new InputStreamReader(fis));
				
				String inputLine;
				// Passing needs two matching lines, e.g. a parseable last_updated line plus a
				// closing wurfl or wurfl_patch tag line.
				int checks = 0;
				while ((inputLine = in.readLine()) != null) {
					// Checked before the next line is examined, so reading stops early once two
					// matches are found.
					if (checks == 2)
						break;
					if (inputLine.contains("</wurfl>")) {
						if (log.isDebugEnabled())
							log.debug("File "+filename+" is valid Elvomex Device Library WURFL file");
						checks += 1;
					} else if (inputLine.contains("</wurfl_patch>")) {
						if (log.isDebugEnabled())
							log.debug("File "+filename+" is valid Elvomex Device Library WURFL patch file");
						checks += 1;
					} else if (inputLine.contains("last_updated")) {
						// Takes the text between the first '>' and the first '</', e.g.
						// "<last_updated>X</last_updated>" gives "X"; with no '</' after that '>' the
						// text is empty and fails to parse.
						int startAt = inputLine.indexOf(">") + 1;
						int endAt = inputLine.indexOf("</");
						String strUpdateDate = inputLine.substring(startAt,
						 Math.max(startAt, endAt));
						// English locale so month names parse whatever the default locale is.
						SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

						try {
							//only the date format is checked, the value is not used
							sdf.parse(strUpdateDate);
							checks += 1;
						} catch (ParseException ex) {
							log.error("Error when validating devicelib file, invalid Date parsed in file "+file.getName());
							// An unparseable date ends the scan and the file fails.
							break;
						}
					}
				}
				if (checks == 2) {
					if (log.isDebugEnabled())
						log.debug("Checks for file "+filename+" passed OK, returning verified=true");
					ret = true;
					
				}

			} catch (IOException e) {
				log.error("Error when reading and validating devicelib file "+file.getName());
			}  finally {
				try {
					if (fis != null)
						fis.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					log.error(e, e);
				}
				fis = null;
				in = null;
			}
			if (!ret)
				log.error("Elvomex devicelib file is INVALID :"+file.getName());		
		}
		return ret;
	}

}
