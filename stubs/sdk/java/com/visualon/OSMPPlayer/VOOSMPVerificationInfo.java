// Stand-in for VisualOn OSMP+ VOOSMPVerificationInfo: the DRM verification data the app sets.
package com.visualon.OSMPPlayer;

/** DRM verification data for {@link VOCommonPlayer#setDRMVerificationInfo}. */
public class VOOSMPVerificationInfo {

    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }
}
