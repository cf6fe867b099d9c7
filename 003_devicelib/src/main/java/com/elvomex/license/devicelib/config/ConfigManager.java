/*
 * Loads key/value settings once per process and serves them by key. The first getInstance call
 * builds the single instance, whose constructor reads either the file named by a system property
 * or a default classpath resource; later calls reuse it. If loading fails the constructor throws,
 * so no instance is stored and the next getInstance call tries again.
 */
package com.elvomex.license.devicelib.config;

import com.elvomex.license.devicelib.DeviceLibClientSettings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigManager {

    private Log log = LogFactory.getLog(ConfigManager.class);
    
    // singleton pattern stuff
    private static ConfigManager instance = null;

    private Properties props = null;
    
    private ConfigManager() {
        loadProperties();
    }
    
    /**
     * Synchronized so that concurrent first calls build and load only one instance.
     */
    public static final synchronized ConfigManager getInstance() {
        if (null == instance) {
            instance = new ConfigManager();
        }

        return instance;
    }

    /**
     * Returns null for a key that is absent from the loaded settings.
     */
    public String getSetting(String key) {
        return props.getProperty(key);
    }

    private void loadProperties() {
        // When the system property is set, it takes precedence over the bundled default, and its
        // value is opened as a file system path rather than a classpath name.
        if (null != System.getProperty(DeviceLibClientSettings.DEVICELIB_CONFIG_FILE_PROPERTY)) {
            loadPropertiesFile(System.getProperty(DeviceLibClientSettings.DEVICELIB_CONFIG_FILE_PROPERTY));
        } else {
            loadPropertiesClasspath(DeviceLibClientSettings.DEFAULT_CONFIG_FILE);
        }
    }

    private void loadPropertiesFile(String filename) {
        InputStream is = null;
        
        try {
            is = new BufferedInputStream(new FileInputStream(filename));
            
            props = new Properties();
            props.load(is);
        } catch (Exception e) {
            // Any failure to read leaves props null instead of partly loaded, and is thrown so
            // that no instance is kept without settings.
            props = null;
            log.error("Could not load license file [" + filename + "].", e);
            throw new IllegalStateException("Could not load settings file [" + filename + "].", e);
        } finally {
            // Closing errors are ignored so they cannot replace an exception from loading or fail
            // a load that already succeeded.
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {}
                
                is = null;
            }
        }
    }

    private void loadPropertiesClasspath(String filename) {
        InputStream is = null;
        // Resolves the name through the class loader that loaded this class, so the resource must
        // be visible to that loader.
        ClassLoader loader = this.getClass().getClassLoader();
        
        try {
            is = new BufferedInputStream(loader.getResourceAsStream(filename));
            
            props = new Properties();
            props.load(is);
        } catch (Exception e) {
            props = null;
            log.error("Could not load license file [" + filename + "].", e);
            throw new IllegalStateException("Could not load settings file [" + filename + "].", e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {}
                
                is = null;
            }
        }
    }
}
