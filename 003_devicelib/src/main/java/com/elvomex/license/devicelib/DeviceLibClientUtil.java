/*
 * Provides file helpers for the device-library client. Two filename filters are built from
 * configured regexes. Other helpers compute an MD5 sum and an RFC 1123 timestamp per file, copy
 * files from the temp folder into the destination, and delete temp files. listFilesInFolder
 * combines a filter with getMd5sum and getTimestamp to build the DevicelibFile entries that the
 * client compares between runs. The filters and date format are fixed when the object is built.
 */
package com.elvomex.license.devicelib;

import com.elvomex.license.devicelib.common.DevicelibFile;
import com.elvomex.license.devicelib.config.ConfigManager;
import com.elvomex.license.devicelib.util.DevicelibUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

public class DeviceLibClientUtil {

    private Log log;

    /**
     * Set in the constructor to the US locale and GMT, so it produces HTTP-date strings.
     */
    private DateFormat rfc1123Format = null;

    protected FilenameFilter devicelibFileFilter = new FilenameFilter() {

        // Read once when the object is built; a null setting rejects every name, and matches()
        // needs the whole name to match.
        String filenameRegex = ConfigManager.getInstance().getSetting(DeviceLibClientSettings.ALLOWED_FILENAME_REGEX_SETTING);

        public boolean accept(File dir, String name) {

            if(null != filenameRegex && name.matches(filenameRegex)){
                return true;
            }
            return false;
        }

        // Returns the regex so that log messages show which filter found nothing.
        @Override
        public String toString() {
            return filenameRegex;
        }
    };

    protected FilenameFilter localPatchFileFilter = new FilenameFilter() {

        // The same rules as the base filter, using the local patch-file regex.
        String filenameRegex = ConfigManager.getInstance().getSetting(DeviceLibClientSettings.ALLOWED_LOCAL_PATCHFILENAME_REGEX_SETTING);

        public boolean accept(File dir, String name) {

            if(null != filenameRegex && name.matches(filenameRegex)){
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return filenameRegex;
        }
    };

    public DeviceLibClientUtil() throws Exception {

        try {
            log = LogFactory.getLog(DeviceLibClientUtil.class);

        } catch (LogConfigurationException e) {
            throw new Exception("Error in logger initialization");
        }

        rfc1123Format = new SimpleDateFormat(DeviceLibClientSettings.RFC1123_PATTERN, Locale.US);
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Copies a file from the temp folder into the destination and keeps its modification date.
     * Only names matching the allowed regex are copied, and the source is left for removeFile to
     * delete. Returns true only when the copy succeeded.
     */
    protected boolean moveFile(String filename, String originalFolder, String destinationFolder){

        boolean moved = false;

        String filenameRegex = ConfigManager.getInstance().getSetting(DeviceLibClientSettings.ALLOWED_FILENAME_REGEX_SETTING);
        if(null == filenameRegex || filenameRegex.length() == 0){
            // With the setting null or empty, ".+?" accepts any name with at least one character.
            filenameRegex = ".+?";
        }

        if(filename.matches(filenameRegex)){
            File tmpFile = new File(originalFolder, filename);
            if(tmpFile.exists()){
                File folder = new File(destinationFolder);
                if(!folder.exists()){
                    folder.mkdirs();
                }
                try{
                    if(log.isDebugEnabled()){
                        log.debug("Trying to copy file [" + filename + "] into destination [" + destinationFolder + "]");
                    }
                    // Passing true keeps the file's modification time, so the Last-Modified time
                    // set on the temp file carries over.
                    FileUtils.copyFileToDirectory(tmpFile, folder, true);
                    moved = true;
                    if(log.isDebugEnabled()){
                        log.debug("Moved [" + filename + "] OK");
                    }
                }catch(IOException ie){
                    log.error("The file could not be created. Does the folder '" + destinationFolder + "' exist with correct permissions? Reason: " + ie.getMessage(), ie);
                }

            }else{
                log.error("Cannot move file " + tmpFile.getAbsolutePath() + ", the file does not exists");
            }
        }else{
            log.info("[" + filename + "] did not validate against pattern. File left in [" + originalFolder + "]");
        }
        return moved;
    }

    protected void removeFile(String filename, String originalFolder){
        //Delete the tmp file if exists
        final File f =new File(originalFolder, filename);
        // A missing file is ignored, and deletion errors are swallowed by deleteQuietly.
        if(f.exists()){
            log.debug("Removing tmp file [" + f.getAbsolutePath() + "]");
            FileUtils.deleteQuietly(f);

        }
    }
    protected String getMd5sum(String filename, String destinationFolder){
        String md5sum = null;
        File f = new File(destinationFolder, filename);

        if(f.exists()){
            // Returns null when the file is absent, and callers then skip the If-None-Match
            // header.
            DevicelibUtil util = new DevicelibUtil();
            md5sum = util.calcMD5sum(f);
        }else{
            log.info("File [" + filename + "] does not exist. Wont calculate MD5SUM");
        }

        return md5sum;
    }

    protected String getTimestamp(String filename, String destinationFolder){
        String timestamp = null;
        File f = new File(destinationFolder, filename);

        if(f.exists()){
            // Whole-second GMT text, so changes within the same second give the same string.
            timestamp = rfc1123Format.format(new Date(f.lastModified()));
        }else{
            log.debug("File [" + filename + "] does not exist. Wont fetch last modified timestamp");
        }

        return timestamp;
    }

    protected List<DevicelibFile> listFilesInFolder(String folder,  FilenameFilter filter) {
        List<DevicelibFile> fileList = null;
	   //Looking for filtered devicelib files in directory
        File fileFolder = new File(folder);

        // Returns null rather than an empty list when the folder is missing or nothing matches, so
        // callers check for both null and size.
        if ( fileFolder.isDirectory()) {
            File[] files = fileFolder.listFiles(filter);

            if (files.length > 0) {
                fileList = new ArrayList<DevicelibFile>();
                for (File listed : files) {
                    DevicelibFile df = new DevicelibFile(listed.getName());
                    // Each entry gets its MD5 and timestamp computed now, which lets the client
                    // compare one scan with the next.
                    df.setMd5Sum(getMd5sum(df.getFilename(), folder));
                    df.setModifyTime(getTimestamp(df.getFilename(), folder));
                    fileList.add(df);
                }
            } else {
                log.info("Found no matching (filter:" + filter.toString() + ") files in devicelib folder " + folder);
            }
        } else {
            log.error("Suggested devicelib folder " + folder + " is not a directory");
        }

        return fileList;
    }
}
