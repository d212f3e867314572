/*
 * Stand-in for the PSPN feature library's feature data (a promotion service, not rebuilt): made
 * from the arguments of PspnFeatures.initialize.
 */
package in.mellavo.pspn.data;

public class PspnFeaturesData {
    private final int appId;
    private final int sectionId;
    private final int position;
    private final String urlExtension;

    public PspnFeaturesData(int appId, int sectionId, int position, String urlExtension) {
        this.appId = appId;
        this.sectionId = sectionId;
        this.position = position;
        this.urlExtension = urlExtension;
    }
}
