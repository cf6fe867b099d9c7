/*
 * Runs the library end to end from the command line. It reads and prints the licence, asks the
 * client to update the given folder, then prints a verification result and an MD5 sum for each
 * file the client lists, in the client's order.
 */
package com.elvomex.license.example;

import com.elvomex.license.License;
import com.elvomex.license.devicelib.DeviceLibClient;
import com.elvomex.license.devicelib.util.DevicelibUtil;
import com.elvomex.license.devicelib.verifier.WurflVerifier;

import java.io.File;

/**
 * Uses the library as a web application would: reads the licence, updates a devicelib folder and
 * lists its files in order. Arguments: the devicelib folder and, optionally, the page impressions.
 */
public class DeviceLibExample {

    public static void main(String[] args) {
        String folder = args[0];
        // Page impressions default to 0 when the second argument is absent; a negative value makes
        // DeviceLibClient.getInstance throw, as the client tests show.
        int pageImpressions = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        try {
            License license = License.getInstance();
            System.out.println("Licensee: " + license.getLicensee());
            System.out.println("Mode: " + license.getMode());
            System.out.println("Expires: " + license.getExpiryDate().getTime());
            System.out.println("Valid: " + license.isValid() + ", expired: " + license.isExpired());

            DeviceLibClient client = DeviceLibClient.getInstance(pageImpressions);
            System.out.println("Update: " + client.requestDevicelibUpdate(folder));

            WurflVerifier verifier = new WurflVerifier();
            DevicelibUtil util = new DevicelibUtil();
            for (String filename : client.getFilenames(folder)) {
                System.out.println(filename + ": verified " + verifier.verify(filename, folder)
                        + ", MD5 " + util.calcMD5sum(new File(folder, filename)));
            }
        } catch (Exception e) {
            // Any failure, such as a licence that cannot be loaded, ends the run with just the
            // exception message.
            System.out.println(e.getMessage());
        }
    }
}
