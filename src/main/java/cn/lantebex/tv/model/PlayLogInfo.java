/*
 * Records the result of one play attempt: channel code, url, outcome reason, optional description
 * and elapsed milliseconds. The constructor is private, so instances come from the two factories.
 * Each factory computes the duration from a start time the caller took earlier with
 * System.currentTimeMillis.
 */
package cn.lantebex.tv.model;

public class PlayLogInfo {


    /**
     * Failure record: the duration is now minus startTime. For example, a start at 10000 and a
     * call at 12500 give 2500 ms.
     */
    public static PlayLogInfo error(String code, String url, String reason, String desc, long startTime) {
        PlayLogInfo playLogInfo = new PlayLogInfo();
        playLogInfo.setCode(code);
        playLogInfo.setUrl(url);
        playLogInfo.setDuration(System.currentTimeMillis() - startTime);
        playLogInfo.setReason(reason);
        playLogInfo.setDesc(desc);
        return playLogInfo;
    }

    /**
     * Success record with the reason fixed to "OK"; desc stays null.
     */
    public static PlayLogInfo ok(String code, String url, long startTime) {
        PlayLogInfo playLogInfo = new PlayLogInfo();
        playLogInfo.setCode(code);
        playLogInfo.setUrl(url);
        playLogInfo.setReason("OK");
        playLogInfo.setDuration(System.currentTimeMillis() - startTime);
        return playLogInfo;
    }

    private String code;

    private String desc;

    /**
     * Milliseconds between the caller's startTime and the factory call.
     */
    private long duration;

    private String reason;
    private String url;

    public String getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getReason() {
        return this.reason;
    }

    public String getUrl() {
        return this.url;
    }

    private PlayLogInfo() {
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
