package com.elvomex.license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

/**
 * This is the class that reads and validates the product license.
 */
public final class License {

    /**
     * Name of the license file the properties were loaded from.
     *
     * An alternative license file can be given with the system property
     * <code>frame-license-file</code>.
     */
    private String licenseFileName = null;

    /**
     * Candidate file names of the license file, in order of precedence.
     */
    private List candidateFiles = null;

    /**
     * Describes the license details.
     */
    private LicenseInfo licenseInfo = null;

    /**
     * This class is implemented as singleton.
     */
    private static License instance = null;

    /**
     * Reference to Commons Logging.
     */
    private Log log;

    /**
     * Private constructor. Use getInstance() to get access to the license data.
     */
    private License() {
        try {
            log = LogFactory.getLog(License.class);
        } catch (LogConfigurationException ex) {
            // commons logging is not available, so this lib cannot run
            throw sneakyThrow(new Exception("Error in logger initialization"));
        }

        // load license properties
        Properties prop = loadProperties();

        // parse license properties and store license data locally
        licenseInfo = new LicenseParser().parse(prop, licenseFileName);

        // log warnings about license
        if (getMode().equals("DEMO")) {
            log.warn("This Northwind product is running in DEMO mode and will expire "
                    + getExpiryDate().getTime());
        } // license is less than 2 months to expire
        else {
            Calendar warnDate = Calendar.getInstance();
            warnDate.add(Calendar.MONTH, 2);
            if (this.getExpiryDate().before(warnDate)) {
                log.warn("This Northwind product is running in PROD mode and will soon expire : " + getExpiryDate().getTime());
            }
        }
    }

    /**
     * Required for implementation of singleton.
     *
     * @return only instance of the class.
     *
     * Synchronized method to safe in multithreaded environment.
     */
    public static final synchronized License getInstance() {
        if (instance == null) {
            instance = new License();
        }
        return instance;
    }


    /**
     * Load license properties, trying each candidate file first from the
     * classpath and then from the file system.
     *
     * @return all properties found in the license file.
     */
    private final Properties loadProperties() {

        Properties prop = null;
        // iterate all possible candidates files.

        Iterator it = getCandidateFiles().iterator();
        while (it.hasNext()) {
            String fileName = (String) it.next();

            // try to find it from classloader
            prop = loadFromClasspath(fileName);

            if (prop != null && prop.size() > 0) {
                this.licenseFileName = fileName;
                break;
            } // try to find it from the file system
            else {
                prop = loadFromFile(fileName);
                if (prop != null && prop.size() > 0) {
                    this.licenseFileName = fileName;
                    break;
                }
            }
        }
        if (prop == null || prop.size() < 1) {
            String msg = "Could not load any license file " + this.getCandidateFiles();
            System.err.println(msg);
            log.error(msg);
            throw sneakyThrow(new IOException(msg));
        }

        return prop;
    }

    /**
     * Loads local file defined as argument.
     *
     * @param name file name to load.
     * @return properties from file or null.
     */
    private final Properties loadFromFile(final String name) {

        Properties prop = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(name));
            prop = new Properties();
            prop.load(in);
            in.close();
        } catch (Exception ex) {
            prop = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // no nothing
                }
            }
        }

        if (prop != null && prop.size() > 0) {
            File f = new File(name);
            String msg = "Using Northwind license file [" + f.getAbsolutePath() + "] read from system property";
            System.out.println(msg);
            this.log.info(msg);
        }

        return prop;
    }

    /**
     * Loads properties from classpath specified as argument.
     *
     * @param name name of the file to load.
     * @return properties or null.
     */
    private final Properties loadFromClasspath(final String name) {

        Properties prop = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(this.getClass().getClassLoader().getResourceAsStream(name));
            prop = new Properties();
            prop.load(in);
            in.close();
        } catch (Exception ex) {
            // dont do anything, uses this as fall back
            prop = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // no nothing      
                }
            }
        }

        if (prop != null && prop.size() > 0) {
            try {
                URL url = this.getClass().getClassLoader().getResource(name);
                File f = new File(url.toURI());
                String msg = "Using Northwind license file [" + f.getAbsolutePath() + "] read from classpath";
                System.out.println(msg);
                this.log.info(msg);
            } catch (URISyntaxException | IllegalArgumentException k) {
                // the license was loaded; only the log message could not be built
            }
        }

        return prop;
    }

    /**
     * Fill list of possible candidate files where the license data may be found
     * (in order of precedence).
     */
    private List getCandidateFiles() {
        if (this.candidateFiles == null) {
            this.candidateFiles = new LinkedList();
            if (null != (System.getProperty("frame-license-file"))) {
                this.candidateFiles.add(System.getProperty("frame-license-file"));
            }
            this.candidateFiles.add("elvomex-license.properties");
            this.candidateFiles.add("frame-license.properties");
        }
        return this.candidateFiles;
    }

    /**
     * Wraps the getExpiryDate of the LicenseInfo.
     *
     * @return expiryDate from license file or null if not defined.
     */
    public final Calendar getExpiryDate() {
        if (this.licenseInfo == null) {
            return null;
        }
        return this.licenseInfo.getExpiryDate();
    }

    /**
     * Wraps the isValid of the LicenseInfo.
     *
     * @return Boolean value of isValid from LicenseInfo or FALSE if not defined.
     */
    public final Boolean isValid() {
        if (this.licenseInfo == null) {
            return Boolean.FALSE;
        }
        return this.licenseInfo.isValid();
    }

    /**
     * Provides access to the licensee field from the properties.
     */
    public final String getLicensee() {
        if (this.licenseInfo == null) {
            return null;
        }
        return this.licenseInfo.getLicensee();
    }

    /**
     * Provides access to the Mode field from the properties.
     */
    public final String getMode() {
        if (this.licenseInfo == null) {
            return null;
        }
        return this.licenseInfo.getMode();
    }

    /**
     * Provides access to the Number of sites field from the properties.
     */
    public final Integer getNumSites() {
        if (this.licenseInfo == null) {
            return new Integer(0);
        }
        return this.licenseInfo.getNumSites();
    }

    /**
     * Provides access to the encoded license string.
     */
    public final String getEncodedLicense() {
        if (this.licenseInfo == null) {
            return null;
        }
        return this.licenseInfo.getEncodedLicense();
    }

    /**
     * Returns true if the license expiry date is before the current time,
     * or if no license data is available.
     */
    public final Boolean isExpired() {
        if (this.licenseInfo == null) {
            return true;
        }
        return this.licenseInfo.getExpiryDate().getTime().before(new Date());
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
