package com.elvomex.license;

import java.util.Calendar;

/**
 * Class to store data about a license.
 * Initialized with data from the parsed license properties.
 */
public final class LicenseInfo {
    // who the license is issued to
    private String licensee;
    private String mode = "DEMO";
    private Calendar expiryDate;
    private Integer numSites;
    private String encodedLicense;
    private Boolean valid = new Boolean(false);
    
    /**
     * Constructor
     * 
     * @param licensee
     * @param mode
     * @param expiryDate
     * @param numSites
     * @param encodedLicense
     * @param valid 
     */
    public LicenseInfo(String licensee,
                    String mode,
                    Calendar expiryDate,
                    Integer numSites,
                    String encodedLicense,
                    Boolean valid){
        this.licensee = licensee;
        this.mode = mode;
        this.expiryDate = expiryDate;
        this.numSites = numSites; 
        this.encodedLicense = encodedLicense;
        this.valid = valid;
    }

    /**
     * Provides access to the expiry date from the properties.
     */
    public final Calendar getExpiryDate(){
        return this.expiryDate;
    }

    /**
     * Tells whether the encoded license matched the properties.
     */
    public final Boolean isValid(){
        return this.valid;
    }    
    
    /**
     * Provides access to the licensee field from the properties.
     */
    public final String getLicensee(){
        return this.licensee;
    }

    /**
     * Provides access to the Mode field from the properties.
     */
    public final String getMode(){
        return this.mode;
    }

    /**
     * Provides access to the Number of sites field from the properties.
     */
    public final Integer getNumSites(){
        return this.numSites;
    }

    /**
     * Provides access to the encoded license string.
     */
    public final String getEncodedLicense(){
        return this.encodedLicense;
    }
}
