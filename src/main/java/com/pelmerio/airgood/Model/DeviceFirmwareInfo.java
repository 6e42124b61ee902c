/*
 * Parses dotted firmware version strings and compares them segment by segment as integers. Each
 * comparison uses Integer.parseInt, so a non-numeric segment throws NumberFormatException.
 */
package com.pelmerio.airgood.Model;

import java.io.Serializable;

public class DeviceFirmwareInfo implements Serializable {

    public DeviceFirmwareInfo(String version) {
        if(version != null) {
            // replace strips every occurrence of the prefix; a null version leaves the field null.
            this.version = version.replace("spexor.", "");
        }
    }

    String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isNewerThan(DeviceFirmwareInfo comparingVersion) {
        if(comparingVersion == null) {
            return true;
        }
        String[] leftVersionSep = this.version.split("\\.");
        String[] rightVersionSep = comparingVersion.version.split("\\.");
        // Versions with different segment counts are never newer, so "1.2" against "1.2.0" yields
        // false. Otherwise the first differing segment decides: "1.10.0" against "1.9.5" is true
        // since 10 > 9. Identical versions yield false.
        if(leftVersionSep.length != 0 && leftVersionSep.length == rightVersionSep.length) {
            for(int i = 0; i < leftVersionSep.length; i++) {
                if(Integer.parseInt(leftVersionSep[i]) != Integer.parseInt(rightVersionSep[i])) {
                    if (Integer.parseInt(leftVersionSep[i]) > Integer.parseInt(rightVersionSep[i])) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isNewerEqualThan(DeviceFirmwareInfo comparingVersion) {
        if(comparingVersion == null) {
            return true;
        }
        String[] leftVersionSep = this.version.split("\\.");
        String[] rightVersionSep = comparingVersion.version.split("\\.");
        // Only the shared leading segments are compared, so when they match the result is true
        // whatever the lengths: "1.2" against "1.2.7" yields true.
        int min = Math.min(leftVersionSep.length, rightVersionSep.length);
        if(leftVersionSep.length == 0) {
            return false;
        }
        for(int i = 0; i < min; i++) {
            if(Integer.parseInt(leftVersionSep[i]) != Integer.parseInt(rightVersionSep[i])) {
                if(Integer.parseInt(leftVersionSep[i]) > Integer.parseInt(rightVersionSep[i])) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null rather than a boolean when the other info is null or the segment counts differ.
     * Comparison is numeric, so "1.02" and "1.2" count as equal and yield false.
     */
    public Boolean differsFrom(DeviceFirmwareInfo comparingVersion) {
        if(comparingVersion == null) {
            return null;
        }
        String[] leftFWSep = this.getVersion().split("\\.");
        String[] rightFWSep = comparingVersion.version.split("\\.");
        if(leftFWSep.length == 0) {
            return null;
        }
        if(leftFWSep.length != rightFWSep.length) {
            return null;
        }
        for(int i = 0; i < leftFWSep.length; i++) {
            if(Integer.parseInt(leftFWSep[i]) != Integer.parseInt(rightFWSep[i])) {
                return true;
            }
        }
        return false;
    }
}
