package com.dorrevik.data.to;

/**
 * A message type and the animation file that goes with it.
 */
public class MsgTypeTo {
    private int type;
    private String animationUrl;

    public int getType() {
        return type;
    }

    public String getAnimationUrl() {
        return animationUrl;
    }
}
