package com.ixtavik.project.sender;

/**
 * The capture resolution the user picks. The description is what the settings store and what
 * BJCastSender.setConfResolution compares.
 */
public enum Resolution {
    RESOLUTION_1080P("1920*1080"),
    RESOLUTION_720P("1280*720"),
    RESOLUTION_ACTUAL("ACTUAL");

    private final String desc;

    Resolution(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
