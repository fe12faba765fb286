package cn.lantebex.tv.model;

import java.io.Serializable;

/**
 * One programme of a channel's guide; start and stop are yyyyMMddHHmmss.
 */
public class EpgInfo implements Serializable {

    private String start;
    private String stop;
    private String title;

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }
}
