package com.cyrevik.anashedmaherzain;

/**
 * The values of a stream server's status page (7.html): one comma-separated line of current
 * listeners, status, peak, max and unique listeners, bitrate and song title.
 */
public class StreamStatus {
    /**
     * Every empty status is this one object, so callers must not change its public fields.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one status with no values; the screen tells it apart by identity.
     */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Reads the page's line, its tags dropped; null when it does not hold the seven values. The
     * song title is the rest of the line, so it may hold commas.
     */
    static StreamStatus parse(String page) {
        // Example: "<body>12,1,40,100,30,128,Artist - Song, live</body>" gives 12 current
        // listeners, status 1, bitrate 128 and the title "Artist - Song, live". The limit of 7
        // keeps the title's commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamStatus ret = new StreamStatus();
        try {
            ret.currentListeners = Integer.parseInt(values[0].trim());
            ret.status = Integer.parseInt(values[1].trim());
            ret.peakListeners = Integer.parseInt(values[2].trim());
            ret.maxListeners = Integer.parseInt(values[3].trim());
            ret.uniqueListeners = Integer.parseInt(values[4].trim());
            ret.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        ret.songTitle = values[6].trim();
        return ret;
    }
}
