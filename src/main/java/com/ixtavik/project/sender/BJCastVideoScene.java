/*
 * Describes a named scene and its list of encoder configurations. The name and the list map to the
 * JSON keys scene_name and scene_encoder_config, and parse builds an instance through JsonHelper.
 * GetBestConfig scans the list to choose the config used for a given screen size and codec.
 */
package com.ixtavik.project.sender;

import java.util.ArrayList;

import unnamed.JsonField;
import unnamed.JsonHelper;

public class BJCastVideoScene {

    @JsonField ("scene_name")
    private String name;

    private int sceneId;

    //场景的编码配置列表
    @JsonField ("scene_encoder_config")
    private ArrayList<BJCastEncoderConfig> configs;

    public BJCastVideoScene() {
    }

    /**
     * Creates an empty list so that add can append to it straight away.
     */
    public BJCastVideoScene(String name, int sceneId) {
        this.name = name;
        this.sceneId = sceneId;
        this.configs = new ArrayList<>();
    }

    // 根据当前的屏幕宽高返回最佳的编码配置。
    public BJCastEncoderConfig GetBestConfig(int originWidth, int originHeight, int videoCodec) {
        // Returns the first match in list order, so list order sets priority; null means no match.
        // For example, a 1920x1080 screen (2,073,600 pixels) matches a 1920x1080 config whose
        // minimum is 1280x720 (921,600), but it skips a 1280x720 config whose area is too small.
        for (BJCastEncoderConfig config : configs) {
            if (config.getCodec() != videoCodec) {
                continue;
            }
            int rectValue = config.getWidth() * config.getHeight();
            int originValue = originWidth * originHeight;
            if (rectValue >= originValue && originWidth * originHeight > config.getMinWidth() * config.getMinHeight()) {
                return config;
            }
        }
        return null;
    }

    public void add(BJCastEncoderConfig encoderConfig) {
        configs.add(encoderConfig);
    }

    public static BJCastVideoScene parse(String json) {
        return JsonHelper.fromJson(json, BJCastVideoScene.class);
    }


    public String getName() {
        return name;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }
}
