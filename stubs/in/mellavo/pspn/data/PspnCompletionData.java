/*
 * Stand-in for the PSPN feature library's completion data (a promotion service, not rebuilt): the
 * position and key of a claim.
 */
package in.mellavo.pspn.data;

public class PspnCompletionData {
    private final int position;
    private final String apiKey;

    public PspnCompletionData(int position, String apiKey) {
        this.position = position;
        this.apiKey = apiKey;
    }
}
