package com.elvomex.license;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * Class to manage the parsing of license properties.
 */
public final class LicenseParser{
    
    /**
     * Parses properties to figure out the license information.
     * @param prop properties to parse
     * @param licenseFileName name of license file where properties belong (used only
     * in warning messages)
     * @return the parsing result (license info)
     */
    public final LicenseInfo parse(final Properties prop, final String licenseFileName) {
        try {
            String encodedLicense = prop.getProperty("License");
            String licensee = prop.getProperty("Licensee");
            String mode = prop.getProperty("Mode");
            String expiryDate = prop.getProperty("Expires");
            String numSites = prop.getProperty("NumSites");

            if(mode == null || expiryDate == null || numSites == null ||
                encodedLicense == null){
                String msg = "The license file [" + licenseFileName + "] is invalid. Contact <support@northwind.example>";
                System.out.println(msg);
                throw new Exception(msg);
            }
            
            Boolean valid = new Boolean(false);

            // decode license string
            byte[] decodedByteArray = new Base64().decodeBase64(encodedLicense.getBytes());
            String decodedString  = new String(decodedByteArray);

            // collect license data in an array
            List elements = new ArrayList(8);
            elements.add(decodedString.substring(68));
            elements.add(decodedString.substring(0,8));
            elements.add(decodedString.substring(8,12));
            elements.add(decodedString.substring(18,24));
            elements.add(decodedString.substring(36,68));
            elements.add(decodedString.substring(24,30));
            elements.add(decodedString.substring(30,36));
            elements.add(decodedString.substring(12,18));
            
            // check if license data corresponds to properties
            if(mode.equals(elements.get(2)) && expiryDate.equals(elements.get(1)) && 
               Integer.parseInt(numSites) == Integer.parseInt((String) elements.get(3))){

                // assemble hash input
                String hashInput =
                    (String) elements.get(4) + (String) elements.get(6) +
                    (String) elements.get(5) +
                    (String) elements.get(3) + (String) elements.get(7) +
                    (String) elements.get(2) + (String) elements.get(1);

                // create hash and compare to value in license file
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(hashInput.getBytes());
                Base64 enc = new Base64();
                String digest = new String(enc.encodeBase64(md.digest ()));

                if(!digest.equals(elements.get(0))){
                    String msg = "The license file [" + licenseFileName +
                            "] is invalid. Contact <support@northwind.example>";
                    System.out.println(msg);
                    throw new Exception(msg);
                }
                valid = new Boolean(true);
            }

            SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyyMMdd");

            GregorianCalendar d = new GregorianCalendar();
            d.setTime(formatter.parse(expiryDate));
            return new LicenseInfo(licensee,mode,d,Integer.parseInt(numSites),
                    encodedLicense,valid);
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }    

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
