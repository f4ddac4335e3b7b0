// Stand-in for the ad placement ids of the ads SDK glue, which no registry serves.
package com.mivorio.dev403604.app370661.ads;

public final class AdIds {

    private AdIds() {
    }

    public enum Placement {
        CONTENT, BANNER_ID
    }
}
