/*
 * Keeps a local folder of device-library files in step with a remote HTTP repository and reports
 * whether the installed set has changed. A caller gets the one shared client from getInstance and
 * then calls requestDevicelibUpdate. That call fetches the server's file list and downloads each
 * changed file with conditional headers into a temporary sibling folder. Each download is
 * verified, copied into the destination and then removed from the temporary folder. The method
 * then rescans the destination, adds local patch files, and compares names, MD5 sums and
 * timestamps with the list saved at the last update. Server failures raise a shared error counter
 * that delays later runs and can shut the instance down.
 */
package com.elvomex.license.devicelib;

import com.elvomex.license.License;
import com.elvomex.license.devicelib.common.DevicelibConstants;
import com.elvomex.license.devicelib.common.DevicelibFile;
import com.elvomex.license.devicelib.common.ElvomexHeaders;
import com.elvomex.license.devicelib.config.ConfigManager;
import com.elvomex.license.devicelib.verifier.DeviceLibVerifier;
import com.elvomex.license.devicelib.verifier.WurflVerifier;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.GZIPContentEncodingFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits the filters and file helpers, so downloads, MD5 sums and folder scans all use the same
 * configured filename regexes.
 */
public class DeviceLibClient extends DeviceLibClientUtil {

    /**
     * Created lazily under the class lock in getInstance and only assigned while still null, so
     * the settings read by the constructor hold for the rest of the process.
     */
    private static DeviceLibClient instance = null;

    /**
     * Base resource built from the configured service URL; "list" and each filename are added as
     * path segments when requests are made.
     */
    private WebResource wr;

    private License licenseInstance;

    /**
     * Sent to the server as a header on every request; getInstance accepts only zero or more.
     */
    private Integer pageImpressions;

    private Log log;

    /**
     * Milliseconds a run must wait after the previous one while server errors are pending; 60000
     * unless the config gives a number.
     */
    private long serverErrorTimeout = 60000;

    /**
     * Time in ms of the last attempt that passed the gate; 0 means no attempt yet, which lets the
     * first call run whatever the error count.
     */
    private long lastDownloadRun = 0;

    /**
     * Once true, every later update call throws; set when the license cannot be loaded or when the
     * error count exceeds the limit.
     */
    private boolean isShutDown = false;

    /**
     * Failed server calls since the last successful list request, which resets it to zero; list
     * failures, non-304 download errors and other download exceptions each add one.
     */
    private int numServerErrors = 0;

    /**
     * Error count above which the client shuts itself down; 10 unless the config overrides it.
     */
    private int maxServerErrors = 10;


    /**
     * Name, MD5 and timestamp of each file saved at the last run that reported an update; null
     * until the first update call, then a synchronized list used as the baseline for comparison.
     */
    private List<DevicelibFile> devicelibFiles;

    /**
     * Singleton instance accessor method.
     * @return Instance of DeviceLibClient.
     * @throws Exception on failure
     */
    public static synchronized DeviceLibClient getInstance() throws Exception {
        // Passes zero, so every plain call resets the page-impression count sent to the server to
        // 0.
        return getInstance(0);
    }

    /**
     * Singleton instance accessor method.
     * @return Instance of DeviceLibClient.
     * @throws Exception on failure.
     */
    public static synchronized DeviceLibClient getInstance(final Integer pageImpressions) throws Exception {
        // The instance is created before the argument is checked, so a null or negative count
        // throws and leaves the previous count unchanged; if the constructor throws, instance
        // stays null and the next call tries again.
        if (instance == null) {
            instance = new DeviceLibClient();
        }

        // Zero is accepted; null and negative values throw.
        if (null != pageImpressions && pageImpressions.intValue() >= 0) {
            instance.setPageImpressions(pageImpressions);
        } else {
            throw new Exception("Page impressions cannot be less than zero");
        }

        return instance;
    }

    /**
     * Private constructor from Singleton pattern.
     *
     */
    private DeviceLibClient() throws Exception {
        // Builds the logger, error limits, HTTP client and license in that order; any failure
        // throws out of the constructor, so getInstance stores nothing.
        try {
            log = LogFactory.getLog(DeviceLibClient.class);
        } catch (LogConfigurationException e) {
            throw new Exception("Error in logger initialization");
        }

        ConfigManager conf = ConfigManager.getInstance();

        // Config the error handling
        try {
            // Integer.valueOf throws NumberFormatException for a missing (null) or non-numeric
            // setting, so either case keeps the default of 10.
            maxServerErrors = Integer.valueOf(conf.getSetting(DeviceLibClientSettings.DEVICELIB_MAX_SERVER_ERRORS)).intValue();
        } catch (NumberFormatException nfe) {
            log.debug("Error in config file. NAN " + DeviceLibClientSettings.DEVICELIB_MAX_SERVER_ERRORS);
        }
        try {
            // Parsed as an int and widened to long, so a value too large for an int also falls
            // back to the 60000 ms default.
            serverErrorTimeout = Integer.valueOf(conf.getSetting(DeviceLibClientSettings.DEVICELIB_SERVER_ERROR_TIMEOUT)).intValue();
        } catch (NumberFormatException nfe) {
            log.debug("Error in config file. NAN " + DeviceLibClientSettings.DEVICELIB_SERVER_ERROR_TIMEOUT);
        }


        log.debug("Creating Jersey Client and setting up "
                + "FOLLOW_REDIRECTS=true, "
                + "DISABLE_XML_SECURITY=false, "
                + "CONNECT_TIMEOUT=1000, "
                + "READ_TIMEOUT=30000");
        // Each request is limited to a 1 s connect and a 30 s read, and HTTP redirects are
        // followed.
        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);
        clientConfig.getProperties().put(ClientConfig.FEATURE_DISABLE_XML_SECURITY, false);
        clientConfig.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, 1000);
        clientConfig.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, 30000);
        Client client = Client.create(clientConfig);
        // The GZIP filter asks for compressed responses and decodes compressed bodies, so the list
        // and the file streams reach this class already decoded.
        client.addFilter(new GZIPContentEncodingFilter());

        String baseUrl = conf.getSetting(DeviceLibClientSettings.DEVICELIB_SERVICE_URL_SETTING);
        wr = client.resource(baseUrl);
        log.debug("BaseURL for Elvomex Wurfl Repo is " + baseUrl);

        try {
            log.debug("Getting Elvomex license instance.");
            // Loaded once; each update checks isValid, and every request sends its encoded form as
            // a header.
            licenseInstance = License.getInstance();
        } catch (Exception e) {
            log.fatal("Could not load Elvomex license. Quitting the update process.");
            // The exception is rethrown right after this, so the flag only matters to code that
            // has already seen this object.
            isShutDown = true;
            throw new Exception("Could not load Elvomex license. Quitting the update process.");
        }
    }

    /**
     * Requests Wurfl files with an optional default list of overriding files
     * @param deviceFiles Optional default list of files that will override the list fetched from Elvomex server. Set to null to use list from Elvomex.
     * @param destinationFolder Destination folder where the files are installed.
     * @return true If the Devicelib was updated, false otherwise
     * @throws Exception On failure
     */
    public boolean requestDevicelibUpdate(String destinationFolder, List<String> deviceFiles) throws Exception {

        // Starts false. It becomes true on the first call, after any file is installed, or when
        // the local files differ from the saved list. Any final file that fails verification sets
        // it back to false.
        boolean updated = false;

        // Only run if it hasn't been shut down
        // Only run if numServerErrors < maxServerErrors and if it's allowed to run during the error cyclus
        if (!isShutDown && (numServerErrors <= 0 || lastDownloadRun <= 0 || (lastDownloadRun + serverErrorTimeout) <= System.currentTimeMillis())){

            // The gate above passes when no errors are pending, on the first run, or once
            // serverErrorTimeout ms have passed. For example, with 3 errors, a 60000 ms timeout
            // and a last run at t=1000, calls before t=61000 are skipped. Going over the limit
            // here marks the instance shut down, so the next call throws.
            if ( numServerErrors > maxServerErrors ) {
                log.fatal("Max number of server errors reached. Shutting down client.");
                isShutDown = true;
            }

            // Update the save time for server error timeout check and shut down
            lastDownloadRun = System.currentTimeMillis();

            // An invalid license skips all network and file work, and the call returns false with
            // only a warning.
            if (licenseInstance.isValid()) {

                // The first call sets up the saved list and forces a true result, so callers load
                // the files at least once after startup.
                if (devicelibFiles == null) {
                    log.debug("My intermediate save list of devicelib files is empty, usually this means that this is your first"
		                       + " call since startup");
                    devicelibFiles = Collections.synchronizedList(new ArrayList<DevicelibFile>());
		           // Make sure we get updates the first time
                    updated = true;
                }

                // Null when the request failed or was refused; downloads are then skipped, but the
                // local folder is still checked below.
                List<DevicelibFile> fileList = requestListOfFiles();
                // One verifier checks both the temporary downloads and, later, the installed
                // files.
                DeviceLibVerifier verifier = new WurflVerifier();

	           // Check if list of files was obtained from server
                if ( null != fileList && fileList.size() > 0 ){

                    File destFolder = new File(destinationFolder);
                    // The temp folder is a "devicelib" child of the destination's parent; for
                    // example, destination /data/lib gives /data/devicelib.
                    String tmpFolder = this.getTmpFolder(destFolder.getParentFile().getAbsolutePath());

                    if (tmpFolder == null) {
                        log.error( "RequestDevicelibUpdate Operation failed, Invalid working folder configured, probably missing " +
	                        "permmissions in " + destinationFolder);
                        throw new Exception( "Invalid working folder configured, probably missing " +
                                "permmissions in " + destinationFolder);
                    }

                    log.debug("A list of files has been received from Elvomex Server."
	                               + " Tmp folder for download is " + tmpFolder);
                    log.debug("List of files: " + fileList);

                    for (DevicelibFile file : fileList) {

                        // If deviceFiles is not null, override the list of files fetched from Elvomex Server
                        if (deviceFiles != null && !deviceFiles.contains(file.getFilename())) {
                            log.debug("Skipping download of file " + file.getFilename() + " because it's not defined in wurfl_files list");
                            continue;
                        }

                        String filename = file.getFilename();

                        // Skips names such as "../x" whose canonical path leaves the temp folder;
                        // an IOException while resolving paths propagates out of the update call.
                        if (!isInsideFolder(new File(tmpFolder), new File(tmpFolder, filename))) {
                            log.warn("Skipping download of file " + filename + " because it resolves outside the tmp folder");
                            continue;
                        }

                        // The finally block deletes the temp copy whether the download,
                        // verification or copy failed, so a rejected file is not left in the temp
                        // folder.
                        try {
                            // Download file
                            if (downloadFileIfChanged(filename, destinationFolder)) {
                                // downloadFileIfChanged sends the installed file's MD5 and
                                // modification time as conditional headers, so true means the
                                // server sent a fresh body into the temp folder.
                                log.info("Download of newly updated devicelib file " + filename + " complete");

                                // Verify File
                                if (verifier.verify(filename, tmpFolder)) {

                                    // Move file to destinationFolder
                                    if (moveFile(filename, tmpFolder, destinationFolder)) {
                                        // moveFile copies the file and keeps its date; the temp
                                        // original is deleted by the finally block, not by
                                        // moveFile.
                                        log.info("Downloaded devicelib file " + filename + " verified and installed OK");

		                               // We have downloaded and sucessfully installed a new file
                                        updated = true;
                                    }
                                } else {
                                    // A failed verification leaves the installed copy of that file
                                    // as it was.
                                    log.warn("Failed to verify file " + filename + ", ignoring bad devicelib updated file");
                                }
                            }
                        } finally {
		                  // Delete the tmp file if exists
                            removeFile(filename, tmpFolder);
                        }
                    }
                }

                // Check what files we have in our folder overriding anything fetched from the Elvomex server
                fileList = listFilesInFolder(destinationFolder, devicelibFileFilter);

                // From here on the result depends on a rescan of the destination. Files installed
                // earlier or placed there by hand count even when the server was unreachable. A
                // folder with no matching base file throws.
                if ( null == fileList || fileList.size() <= 0) {
                    log.error("Did not find any Elvomex Base Devicelib files, aborting");
                    throw new Exception("Files not found. Missing Elvomex Base Devicelib files, cannot continue");
                }
                log.debug("Adding Elvomex Base Devicelib files : " + fileList);

                // Looking for locally downloaded patchfiles Wurfl patchfile
                List<DevicelibFile> localPatchFileList = listFilesInFolder(destinationFolder, localPatchFileFilter);

                // Patch files are added after the base files, and their MD5 and timestamp are
                // computed the same way.
                if (null != localPatchFileList && localPatchFileList.size() > 0) {
                    log.debug("Adding Local Devicelib Patch files : " + localPatchFileList);
                    fileList.addAll(localPatchFileList);
                }

                // If we haven't downloaded anything, compare the local files with the intermediate save list
                if (!updated) {
                    // Only names found locally are checked. A changed MD5 or timestamp, or a name
                    // missing from the saved list, marks an update. A file that is in the saved
                    // list but gone from the folder does not set updated by itself.
                    for (DevicelibFile file : fileList) {
                        // If file is missing in the save list (probably this is first run) we need to update anyway
                        boolean found = false;
                        for (DevicelibFile savedFile : devicelibFiles) {
                            if (file.getFilename().equals(savedFile.getFilename())) {
                                found = true;
                                // Both values come from getMd5sum for a file that was just listed,
                                // so the comparison is between this scan and the scan saved last
                                // time.
                                if (!file.getMd5Sum().equals(savedFile.getMd5Sum())) {
                                    log.debug("File " + file.getFilename() + " is modified, MD5Sum mismatch (" +
			                           "old=" + savedFile.getMd5Sum() + ", new=" + file.getMd5Sum() + ")");
                                    updated = true;
                                }

                                // Timestamps are RFC 1123 strings at whole-second precision, so
                                // changes within the same second are caught only by the MD5 check.
                                if (!file.getModifyTime().equals(savedFile.getModifyTime())) {
                                    log.debug("File " + file.getFilename() + " is modified, ModifyTime mismatch (" +
			                           "old=" + savedFile.getModifyTime() + ", new=" + file.getModifyTime() + ")");
                                    updated = true;
                                }
                            }
                        }

                        // An empty saved list, as on the first call, makes every file count as new
                        // here.
                        if (!found) {
                            log.debug("Either save list is empty (which happens on startup of application), or found a spanking new"
			                       + " devicelib file " + file);
                            updated = true; // Missing from list
                        }
                    }
                }

                // Every file in the final set, base and patch, is verified in place. One failure
                // makes the whole call return false and keeps the old saved list, so the next call
                // compares against it again.
                for(DevicelibFile file : fileList) {
                    if(!verifier.verify(file.getFilename(), destinationFolder)) {
                        updated = false;
                    }
                }

                if (updated) {
                    // The saved list is replaced rather than merged, so it matches exactly the set
                    // that was just verified.
                    this.devicelibFiles.clear();
                    this.devicelibFiles.addAll(fileList);
                    log.debug("Adding new devicelib files to intermediate save list: " + devicelibFiles);
                }
            } else {
                log.warn("License is invalid. Device Library update request denied.");
            }
        } else {
            // Shutdown throws, while the error delay only warns and returns false.
            if ( isShutDown ) {
                log.fatal("This instance has been shut down");
                throw new Exception("This instance has been shut down");
            }
            log.warn("Skipping update based on server errors");
        }

        return updated;
    }


    /**
     * Requests all Wurfl files available on Elvomex server
     */
    public boolean requestDevicelibUpdate(String destinationFolder) throws Exception {
        // Null means no filter, so every file the server lists is tried.
        return requestDevicelibUpdate(destinationFolder, null);
    }


    /**
     * Every list and download request is built here. It carries the encoded license, the current
     * page-impression count, this JVM's java.home path and a fixed user agent.
     */
    private WebResource.Builder setElvomexHeaders(WebResource resource) {
        WebResource.Builder builder = resource.header("MT-DEVLIB-LICENSE", licenseInstance.getEncodedLicense());
        builder = builder.header(ElvomexHeaders.PAGE_IMPRESSIONS, String.valueOf(getPageImpressions()));
        builder = builder.header(ElvomexHeaders.VMPATH, System.getProperty("java.home"));

        // Set user-agent so that we can filter * identify the client downloads in Elvomex Server
        builder = builder.header(HttpHeaders.USER_AGENT, DevicelibConstants.USER_AGENT);

        return builder;
    }

    /**
     * Tries to find tmp folder for storing downloaded content
     */
    private String getTmpFolder(String destinationFolderMother) {
        // Creates the parent folder and its "devicelib" child when missing. It returns the child
        // path only when both are writable directories. Otherwise it logs and returns null, which
        // the update loop turns into an exception.
        File mFolder = new File(destinationFolderMother);
        String newFolder = null;
        if (!mFolder.exists() && !mFolder.mkdirs() ) {

            log.error("Unable to create Directory " + destinationFolderMother +
                    " " + "for storing devicelib files, this will cause operational problems for the application");
            return null;
        }

        if (mFolder.isDirectory() && mFolder.canWrite()) {

            // For example, "/data" gives "/data" plus the separator plus "devicelib".
            newFolder = destinationFolderMother + File.separator + DeviceLibClientSettings.DEVICELIB_TMP_SUBFOLDER;
            mFolder = new File(newFolder);
            if (!mFolder.exists() && !mFolder.mkdirs()) {
                log.error("Unable to create Directory " + newFolder +
                        " " + "for downloading devicelib files, this will cause operational problems for the application");
                return null;
            }

            if (mFolder.isDirectory() && mFolder.canWrite()) {
                return newFolder;
            } else {
                log.error("Directory " + newFolder +
                        " " + "for downloading devicelib files is not writable, this will cause operational problems for the application");
                return null;
            }
        } else {
            log.error("Directory " + destinationFolderMother +
                    " " + "for storing devicelib files is not writable, this will cause operational problems for the application");
            return null;
        }
    }


    /**
     * Sends GET to the "list" path under the base URL, and Jersey maps the body into a list.
     * Success resets the error counter; any failure adds one and returns null.
     */
    private List<DevicelibFile> requestListOfFiles(){
        try{
            WebResource.Builder builder = setElvomexHeaders(wr.path("list"));

            // The anonymous subclass keeps the List element type at runtime, so the response is
            // mapped into DevicelibFile objects.
            GenericType<List<DevicelibFile>> genericType =
                    new GenericType<List<DevicelibFile>>(){};

            List<DevicelibFile> list = builder.get(genericType);

            // If we successfully requested a files response we reset the server error counter
            numServerErrors = 0;

            log.debug("Requesting list of device library files from server");

            return list;
        } catch(UniformInterfaceException ue){
            ClientResponse.Status clientResponseStatus = ue.getResponse().getClientResponseStatus();

            // A 403 gets its own log message but is counted like any other failure.
            if(clientResponseStatus == ClientResponse.Status.FORBIDDEN){
                log.warn("Received 403 Forbidden from server. The license is probably invalid or expired.");
            } else {
                log.warn("Caught an exception when requesting files from Elvomex Wurfl Repo, assuming we're offline. " + ue.getMessage());
            }
            numServerErrors++;
            return null;
        } catch (Exception e){
            log.warn("Caught an exception when requesting files from Elvomex Wurfl Repo, assuming we're offline. " + e.getMessage());
            numServerErrors++;
            return null;
        }
    }

    /**
     * Takes a folder with devicelibfiles and sort them and returns a list with only the filenames order as sorted if sorting is configured.
     */
    public List<String> getFilenames(String folder){
        // Returns the names of the base and patch files in a folder. Names are ordered first by a
        // comma-separated regex list from the config, then the rest in listing order. For example,
        // order "core.*,patch.*" with base files core and extra plus patch file patch1 gives core,
        // patch1, extra.
        List<String> filenames = new ArrayList<String>();
        List<DevicelibFile> dlfs = listFilesInFolder(folder, devicelibFileFilter);

        if (dlfs == null || dlfs.size() <= 0) {
            log.error("Failed to locate devicelib files in specified folder " + folder);
            // Returns an empty list rather than null when no base files are found; patch files
            // alone are not returned.
            return filenames;
        }

        // Looking for Wurfl patchfile
        List<DevicelibFile> localPatchFileList = listFilesInFolder(folder, localPatchFileFilter);

        if (localPatchFileList != null && localPatchFileList.size() > 0) {
            dlfs.addAll(localPatchFileList);
        }

        String sortOrder = ConfigManager.getInstance().getSetting(DeviceLibClientSettings.SORT_ORDER_REGEX_SETTING);
        // With no setting, the regex array is empty, so every name keeps the order it was listed
        // in.
        String[] sortRegex = null == sortOrder ? new String[0] : sortOrder.split(",");
        log.debug("Start sorting the list according to the regex sortlist: " + sortOrder);

        for (String s : sortRegex) {

            // Each regex scans the list from the start again, and removing matches means a file
            // matching several regexes appears only once, under the first regex it matches;
            // matches() must match the whole name.
            ListIterator<DevicelibFile> it = dlfs.listIterator();

            while (it.hasNext()) {
                DevicelibFile f = it.next();

                if (f.getFilename().matches(s)) {
                    log.debug("Adding file " + f.getFilename() + " to sorted list");
                    filenames.add(f.getFilename());
                    it.remove();
                }
            }
        }

        // Now we add the leftover of the files as they were order by the OS
        for (DevicelibFile file : dlfs) {
            log.debug("Adding sequentially remaining file " + file.getFilename());
            filenames.add(file.getFilename());
        }

        log.debug("Return sorted list of devicelib files: " + filenames);

        return filenames;
    }

    /**
     * Returns true if file is downloaded and false otherwise
     *
     * @param filename           The filename of the file to download
     * @param destinationFolder  The folder holding the installed files; the download goes to the tmp folder beside it.
     * @return True on download and false otherwise
     */
    private boolean downloadFileIfChanged(String filename, String destinationFolder){

        // Sends GET to the file's own path under the base URL, with the same headers as the list
        // request.
        WebResource.Builder builder = setElvomexHeaders(wr.path(filename));

        //Set if-none-match header
        String md5sum = getMd5sum(filename, destinationFolder) ;
        if(null != md5sum ){
            // The installed file's MD5 in quotes is sent as the entity tag; if no installed copy
            // exists, no conditional header is added and the server may send the full file.
            builder = builder.header(HttpHeaders.IF_NONE_MATCH, "\"" + md5sum + "\"");
        }
        // The installed file's modification time, formatted as an RFC 1123 GMT string, is sent as
        // If-Modified-Since.
        String timestamp = getTimestamp(filename, destinationFolder);

        //Set if-modified-since header
        if(null != timestamp ){
            builder = builder.header(HttpHeaders.IF_MODIFIED_SINCE, timestamp);
        }
        builder = builder.accept(MediaType.APPLICATION_OCTET_STREAM);
        OutputStream output = null;
        InputStream input = null;

        try{
            ClientResponse response = builder.get(ClientResponse.class);

            if(response.getClientResponseStatus() == ClientResponse.Status.OK){
                input = response.getEntity(InputStream.class);

                File destFolder= new File(destinationFolder);
                // Resolves the same temp folder as the update loop, from the parent of the
                // destination.
                String strFolder = this.getTmpFolder(destFolder.getParentFile().getAbsolutePath());

                File folder = new File(strFolder);
                File file = null;

                try{

                    if(!folder.exists()){
                        log.debug("Trying to create destination folder ["+ strFolder + "]");
                        folder.mkdirs();
                    }

                    file = new File(folder, filename);
                    // The same containment check as in the caller, repeated here before anything
                    // is written.
                    if (!isInsideFolder(folder, file)) {
                        log.error("Could not save temp file because [" + filename + "] resolves outside [" + strFolder + "]");
                        file = null;
                        return false;
                    }
                    output = new BufferedOutputStream(new FileOutputStream(file, false));

                    // Copies the body in 1 KiB chunks until read signals end of stream,
                    // overwriting any earlier temp file of the same name.
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len=input.read(buf)) > 0) {
                        output.write(buf, 0, len);
                    }

                } catch(FileNotFoundException e1){
                    log.error("Could not save temp file because the file [" + strFolder + filename + "] cannot be created", e1);
                    return false;
                } catch (IOException e1) {
                    log.error("Error when downloading file to temp file",e1);
                    return false;
                } finally{

                    // Closes output and then input, ignoring close failures so that cleanup always
                    // reaches the timestamp step.
                    if(null != output){
                        try{
                            output.close();
                            output = null;
                        }catch(IOException e1){
                            output = null;
                        }finally{
                            output = null;
                        }
                    }
                    if(null != input){
                        try{
                            input.close();
                            input = null;
                        }catch(IOException e1){
                            input = null;
                        }finally{
                            input = null;
                        }
                    }

                    // Copies the server's Last-Modified onto the temp file. moveFile keeps the
                    // date when copying, so the installed file carries the server time, which the
                    // next request sends back as If-Modified-Since.
                    if(null != file && null != response && null != response.getLastModified()){
                        log.debug("Setting last modified timestamp on file");
                        file.setLastModified(
                                response.getLastModified().getTime());
                    }
                }

            } else {
              // A 304 or any other non-200 status returned as a response ends here, writes nothing
              // and is not counted as a server error.
              log.debug("Response code: " + response.getStatus() + ". File not downloaded.");
              return false;
            }
            // Returns true only for a 200 response whose body was fully written to the temp file.
            return true;
        } catch (UniformInterfaceException ue){
            log.debug(ue.getMessage());

            ClientResponse response = ue.getResponse();

            // A thrown 304 means the file is unchanged and is not counted; any other status adds
            // one to the error counter.
            if(response.getClientResponseStatus().getStatusCode() != ClientResponse.Status.NOT_MODIFIED.getStatusCode()){
                numServerErrors++;
                log.error(response.getClientResponseStatus().getStatusCode() + ": " + response.getClientResponseStatus().getReasonPhrase());
            } else {
                log.debug("File not changed, no download");
            }

            return false;
        } catch (Exception e) {
            log.warn("Error downloading files: " + e.getMessage());
            // Any other failure, such as a network error, counts as a server error.
            numServerErrors++;
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and links, and a separator is added to the base, so for a base
     * of "/tmp/dev" a file in "/tmp/devx" is rejected. The folder itself does not count as inside.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the count last set through getInstance or the setter; it is sent as a header on each
     * request.
     */
    public Integer getPageImpressions() {
        return pageImpressions;
    }

    public void setPageImpressions(Integer pageImpressions) {
        this.pageImpressions = pageImpressions;
    }
}
