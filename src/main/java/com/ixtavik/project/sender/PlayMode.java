package com.ixtavik.project.sender;

/**
 * The receiver's player mode, with the values of BJCastSender.BJCAST_RENDER_PLAYER_MODE_*.
 */
public enum PlayMode {
    REALTIME(0),
    NORMAL(1),
    MEDIA(2);

    private final int value;

    PlayMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
