// Stand-in for VisualOn OSMP+ VOOSMPOpenParam: the open parameters the app sets.
package com.visualon.OSMPPlayer;

/** Parameters for {@link VOCommonPlayer#open}. */
public class VOOSMPOpenParam {

    private int decoderType;

    /** @param decoderType VO_OSMP_DECODER_TYPE values OR-ed together */
    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }
}
