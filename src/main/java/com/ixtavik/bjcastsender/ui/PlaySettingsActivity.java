/*
 * Shows and edits the sender's streaming settings: quality, resolution, bitrate, frame rate,
 * transport, play mode, audio, volume control, resolution strategy and GOP. onCreate reads each
 * value from the AppSettings singleton and turns on the check image of the matching SettingItem in
 * every group. Each click handler checks the tapped item, hides the other checks in its group and
 * saves the choice to AppSettings. For most groups it also pushes the value to BJCastSender so it
 * applies at once; volume control and resolution strategy are only saved. GOP is kept in step
 * between a seek bar and a text field, and enabling audio first goes through a RECORD_AUDIO
 * permission check.
 */
package com.ixtavik.bjcastsender.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;
import com.ixtavik.bjcastsender.base.SettingItem;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.PlayMode;
import com.ixtavik.project.sender.Resolution;

import unnamed.AppSettings;
import com.ixtavik.bjcastsender.base.BaseActivity;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import unnamed.SceneConfig;

public class PlaySettingsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shared title bar; passing this activity as its back listener sends the back tap to onClick,
     * which leaves the screen.
     */
    public ActivityTitle activityTitle;

    public SeekBar seekBar;
    /**
     * GOP has two views kept in step, the seek bar's progress and this text field; only the bar's
     * final position or a confirmed, range-checked text entry is saved.
     */
    public EditText gopEdit;

    /**
     * Each option group is a set of SettingItems where a visible check image marks the current
     * choice; handlers keep one check per group by showing the tapped item and hiding the others.
     */
    public SettingItem quality1Item;
    public SettingItem quality2Item;
    public SettingItem quality3Item;
    public SettingItem resolution1Item;
    public SettingItem resolution2Item;
    public SettingItem resolution3Item;
    public SettingItem bitrate1Item;
    public SettingItem bitrate2Item;
    public SettingItem bitrate3Item;
    public SettingItem bitrate4Item;
    public SettingItem bitrate5Item;
    public SettingItem frame1Item;
    public SettingItem frame2Item;
    public SettingItem frame3Item;
    public SettingItem frame4Item;
    public SettingItem trantype1Item;
    public SettingItem trantype2Item;
    public SettingItem playmode1Item;
    public SettingItem playmode2Item;
    public SettingItem playmode3Item;
    public SettingItem audioEnableItem;
    public SettingItem audioDisableItem;
    public SettingItem volumeControlEnableItem;
    public SettingItem volumeControlDisableItem;
    /**
     * Holds the volume-control choices and is visible only while audio is enabled, both on load
     * and after the audio handlers run.
     */
    public ConstraintLayout volumeControlLayout;

    /**
     * Resolution-strategy items: stored value 0 is shown on strategy0Item, value 2 on
     * strategy1Item and value 1 on strategy2Item, so the field digits are not the stored values.
     */
    public SettingItem strategy0Item;
    public SettingItem strategy1Item;
    public SettingItem strategy2Item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_activity_settings);

        //该页面的公用标题栏
        activityTitle = findViewById(R.id.play_activity_Title);
        activityTitle.setTitle(R.string.playsetting);
        activityTitle.setTitleSize(20);
        activityTitle.setTitleColor(getColor(R.color.black));
        activityTitle.setOnclickBack(this);

        //获取各项控件
        quality1Item = findViewById(R.id.quality_1);
        quality2Item = findViewById(R.id.quality_2);
        quality3Item = findViewById(R.id.quality_3);
        resolution1Item = findViewById(R.id.resolution_1);
        resolution2Item = findViewById(R.id.resolution_2);
        resolution3Item = findViewById(R.id.resolution_3);
        bitrate1Item = findViewById(R.id.bitrate_1);
        bitrate2Item = findViewById(R.id.bitrate_2);
        bitrate3Item = findViewById(R.id.bitrate_3);
        bitrate4Item = findViewById(R.id.bitrate_4);
        bitrate5Item = findViewById(R.id.bitrate_5);
        trantype1Item = findViewById(R.id.trantype_1);
        trantype2Item = findViewById(R.id.trantype_2);
        playmode1Item = findViewById(R.id.playmode_1);
        playmode2Item = findViewById(R.id.playmode_2);
        playmode3Item = findViewById(R.id.playmode_3);
        frame1Item = findViewById(R.id.frame_1);
        frame2Item = findViewById(R.id.frame_2);
        frame3Item = findViewById(R.id.frame_3);
        frame4Item = findViewById(R.id.frame_4);
        seekBar = findViewById(R.id.seekBar);
        gopEdit = findViewById(R.id.et_gop);
        audioEnableItem = findViewById(R.id.audio_enable);
        audioDisableItem = findViewById(R.id.audio_disable);
        volumeControlLayout = findViewById(R.id.volume_control);
        volumeControlEnableItem = findViewById(R.id.volume_control_enable);
        volumeControlDisableItem = findViewById(R.id.volume_control_disable);

        // 分辨率策略
        strategy0Item = findViewById(R.id.resolution_strategy_0);
        strategy1Item = findViewById(R.id.resolution_strategy_1);
        strategy2Item = findViewById(R.id.resolution_strategy_2);

        // Android 10 以下隐藏音频选项
        if (Build.VERSION.SDK_INT < 29) {
            // Below API level 29 the whole audio section is hidden, so its items can't be tapped
            // there, though onCreate still sets their check state below.
            findViewById(R.id.audio).setVisibility(View.GONE);
        }

        // Bar and text both start from the saved GOP; e.g. a stored 30 gives progress 30 and text
        // "30". This runs before the listener is attached, so it doesn't go through
        // onProgressChanged.
        int gop = AppSettings.getInstance().getGop();
        seekBar.setProgress(gop);
        gopEdit.setText("" + gop);
        // gop选项
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from a drag or from setProgress in the editor
                // handler, is mirrored into the text field; nothing is saved until the drag ends.
                switch (seekBar.getId()) {
                    case R.id.seekBar: {
                        gopEdit.setText("" + progress);
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Focus leaves the text field when a drag starts, because the bar will overwrite
                // the field's text.
                gopEdit.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // GOP is the bar's position, not the text, which may hold an unconfirmed entry.
                int gop = seekBar.getProgress();
                // Saved to AppSettings for later visits and sent to BJCastSender at once; the
                // editor handler makes the same pair of calls.
                AppSettings.getInstance().setGop(gop);
                BJCastSender.getInstance().setConfGop(gop);
            }
        });

        // 键盘事件监听
        gopEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // A null KeyEvent means the call came from the soft keyboard's editor action
                // rather than a hardware key, so only that path commits; returning false lets the
                // default action handling go on.
                if (keyEvent == null) {
                    int gop = 0;
                    try {
                        // Empty or unparsable text leaves gop at 0, which fails the range check
                        // below, so the user gets the size message instead of an exception.
                        gop = Integer.parseInt(gopEdit.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Accepted range is 1 to 3600 inclusive; e.g. "45" moves the bar to 45, saves
                    // it and confirms, while "0" or "4000" only shows the gop_size message and
                    // leaves the saved value unchanged.
                    if (gop >= 1 && gop <= 3600) {
                        seekBar.setProgress(gop);
                        gopEdit.clearFocus();
                        AppSettings.getInstance().setGop(gop);
                        BJCastSender.getInstance().setConfGop(gop);
                        Toast.makeText(PlaySettingsActivity.this, R.string.sucess, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PlaySettingsActivity.this, R.string.gop_size, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        // 质量选项
        SettingItem qualitySettingItem = (
                AppSettings.getInstance().getQuality() == 0 ? quality1Item :
                        (AppSettings.getInstance().getQuality() == 1 ? quality2Item : quality3Item)
        );
        // Stored quality 0 and 1 select the first two items and any other value, including 2,
        // checks quality3Item; only the match is set here, so the others keep the layout's initial
        // visibility.
        qualitySettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 分辨率选项
        SettingItem resSettingItem = (
                AppSettings.getInstance().getResolution().getDesc().equals("1920*1080") ? resolution1Item :
                        (AppSettings.getInstance().getResolution().getDesc().equals("1280*720") ? resolution2Item : resolution3Item)
        );
        // Matched on the resolution's description text: "1920*1080" and "1280*720" select the
        // first two items, and anything else, such as the stored "ACTUAL", checks resolution3Item.
        resSettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 码率选项
        SettingItem bitSettingItem = (
                AppSettings.getInstance().getBitrate() == 512 * 1000 ? bitrate1Item :
                        (AppSettings.getInstance().getBitrate() == 1000 * 1000 ? bitrate2Item :
                                (AppSettings.getInstance().getBitrate() == 2000 * 1000 ? bitrate3Item :
                                        (AppSettings.getInstance().getBitrate() == 4000 * 1000 ? bitrate4Item : bitrate5Item)
                                )
                        )
        );
        // Matched on the numeric bitrate: 512000, 1000000, 2000000 and 4000000 select items one to
        // four, and any other value, including 8000000, falls through to bitrate5Item.
        bitSettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 帧率选项
        if (AppSettings.getInstance().getFps() == 15) {
            // Only 15, 25, 30 and 60 fps have items; any other stored rate leaves no frame item
            // checked.
            frame1Item.setSetting_imageVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance().getFps() == 25) {
            frame2Item.setSetting_imageVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance().getFps() == 30) {
            frame3Item.setSetting_imageVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance().getFps() == 60) {
            frame4Item.setSetting_imageVisibility(View.VISIBLE);
        }

        // 传输方式选项
        SettingItem tranTypeSettingItem = (
                AppSettings.getInstance().isWeakNetworkFt() ? trantype1Item : trantype2Item
        );
        // Weak-network transport on checks trantype1Item, off checks trantype2Item.
        tranTypeSettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 播放模式选项
        SettingItem playModeSettingItem = (
                AppSettings.getInstance().getPlayMode().equals(getString(R.string.media)) ? playmode3Item :
                        (AppSettings.getInstance().getPlayMode().equals(getString(R.string.normal)) ? playmode2Item : playmode1Item)
        );
        // Play mode is stored as localized text from string resources, so it is compared with
        // getString results: media checks playmode3Item, normal checks playmode2Item, and anything
        // else, including realtime, checks playmode1Item.
        playModeSettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 音频选项
        if (AppSettings.getInstance().isAudioEnabled()) {
            // The audio flag decides both which audio item is checked and whether the
            // volume-control block is shown.
            audioEnableItem.setSetting_imageVisibility(View.VISIBLE);
            volumeControlLayout.setVisibility(View.VISIBLE);
        } else {
            audioDisableItem.setSetting_imageVisibility(View.VISIBLE);
            volumeControlLayout.setVisibility(View.GONE);
        }

        // 音量控制选项
        SettingItem volumeControlSettingItem = (
                AppSettings.getInstance().isVolumeControlEnabled() ? volumeControlEnableItem : volumeControlDisableItem
        );
        // Volume control is checked even while its container is hidden, so the right item shows as
        // soon as audio is enabled.
        volumeControlSettingItem.setSetting_imageVisibility(View.VISIBLE);

        // 分辨率策略选项
        int strategy = AppSettings.getInstance().getResolutionStrategy();
        // Unlike the other groups, all three strategy items are set explicitly; every value other
        // than 0 and 2, including the 1 written by setStrategyRot, checks strategy2Item.
        if (strategy == 0) {
            strategy0Item.setSetting_imageVisibility(View.VISIBLE);
            strategy1Item.setSetting_imageVisibility(View.GONE);
            strategy2Item.setSetting_imageVisibility(View.GONE);
        } else if (strategy == 2) {
            strategy0Item.setSetting_imageVisibility(View.GONE);
            strategy1Item.setSetting_imageVisibility(View.VISIBLE);
            strategy2Item.setSetting_imageVisibility(View.GONE);
        } else {
            strategy0Item.setSetting_imageVisibility(View.GONE);
            strategy1Item.setSetting_imageVisibility(View.GONE);
            strategy2Item.setSetting_imageVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Back navigation for the title bar's back listener.
        onBackPressed();
    }

    // 画质（1,2,3）
    public void quality1(View view){
        // Quality handlers store 0, 1 or 2, build a fresh user scene XML for that level with
        // SceneConfig and pass the whole string to the sender, then hide the other two checks. The
        // tapped view must be a SettingItem, or the cast throws.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setQuality(0);
        //修改用户场景配置文件
        String xml = SceneConfig.createUserSceneConf(this, 0);
        BJCastSender.getInstance().setUserSceneConf(xml);

        quality2Item.setSetting_imageVisibility(View.GONE);
        quality3Item.setSetting_imageVisibility(View.GONE);
    }
    public void quality2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setQuality(1);
        //修改用户场景配置文件
        String xml = SceneConfig.createUserSceneConf(this, 1);
        BJCastSender.getInstance().setUserSceneConf(xml);

        quality1Item.setSetting_imageVisibility(View.GONE);
        quality3Item.setSetting_imageVisibility(View.GONE);
    }
    public void quality3(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setQuality(2);
        //修改用户场景配置文件
        String xml = SceneConfig.createUserSceneConf(this, 2);
        BJCastSender.getInstance().setUserSceneConf(xml);

        quality2Item.setSetting_imageVisibility(View.GONE);
        quality1Item.setSetting_imageVisibility(View.GONE);
    }

    // 分辨率（1,2,3）
    public void resolution1(View view){
        // Stores the resolution as its description string, the same text onCreate compares, and
        // sets the matching Resolution constant on the sender.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setResolution("1920*1080");

        BJCastSender.getInstance().setResolution(Resolution.RESOLUTION_1080P);

        resolution2Item.setSetting_imageVisibility(View.GONE);
        resolution3Item.setSetting_imageVisibility(View.GONE);
    }
    public void resolution2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setResolution("1280*720");

        BJCastSender.getInstance().setResolution(Resolution.RESOLUTION_720P);
        resolution1Item.setSetting_imageVisibility(View.GONE);
        resolution3Item.setSetting_imageVisibility(View.GONE);
    }
    public void resolution3(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        // "ACTUAL" matches neither description tested in onCreate, so on reload it falls through
        // to resolution3Item.
        AppSettings.getInstance().setResolution("ACTUAL");
        BJCastSender.getInstance().setResolution(Resolution.RESOLUTION_ACTUAL);
        resolution2Item.setSetting_imageVisibility(View.GONE);
        resolution1Item.setSetting_imageVisibility(View.GONE);
    }

    // 码率（1,2,3,4,5）
    public void bitrate_1(View view){
        // Bitrate is stored as a label, "512K" here, while the sender gets the number 512 * 1000 =
        // 512000; onCreate compares getBitrate against these numbers when it picks the item to
        // check.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setBitrate("512K");
        BJCastSender.getInstance().setConfBitrate(512 * 1000);
        bitrate2Item.setSetting_imageVisibility(View.GONE);
        bitrate3Item.setSetting_imageVisibility(View.GONE);
        bitrate4Item.setSetting_imageVisibility(View.GONE);
        bitrate5Item.setSetting_imageVisibility(View.GONE);
    }
    public void bitrate_2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setBitrate("1M");
        BJCastSender.getInstance().setConfBitrate(1000 * 1000);
        bitrate1Item.setSetting_imageVisibility(View.GONE);
        bitrate3Item.setSetting_imageVisibility(View.GONE);
        bitrate4Item.setSetting_imageVisibility(View.GONE);
        bitrate5Item.setSetting_imageVisibility(View.GONE);
    }
    public void bitrate_3(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setBitrate("2M");
        BJCastSender.getInstance().setConfBitrate(2000 * 1000);
        bitrate2Item.setSetting_imageVisibility(View.GONE);
        bitrate1Item.setSetting_imageVisibility(View.GONE);
        bitrate4Item.setSetting_imageVisibility(View.GONE);
        bitrate5Item.setSetting_imageVisibility(View.GONE);
    }
    public void bitrate_4(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setBitrate("4M");
        BJCastSender.getInstance().setConfBitrate(4000 * 1000);
        bitrate2Item.setSetting_imageVisibility(View.GONE);
        bitrate3Item.setSetting_imageVisibility(View.GONE);
        bitrate1Item.setSetting_imageVisibility(View.GONE);
        bitrate5Item.setSetting_imageVisibility(View.GONE);
    }
    public void bitrate_5(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setBitrate("8M");
        // 8000 * 1000 = 8000000 is not among onCreate's comparisons; it is the fall-through case
        // that checks bitrate5Item.
        BJCastSender.getInstance().setConfBitrate(8000 * 1000);
        bitrate2Item.setSetting_imageVisibility(View.GONE);
        bitrate3Item.setSetting_imageVisibility(View.GONE);
        bitrate4Item.setSetting_imageVisibility(View.GONE);
        bitrate1Item.setSetting_imageVisibility(View.GONE);
    }

    // 帧率（1,2,3,4）
    public void frame_1(View view){
        // Frame-rate handlers give the same rate to AppSettings and the sender; 15, 25, 30 and 60
        // are the values onCreate tests.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setFps(15);
        BJCastSender.getInstance().setConfFps(15);

        frame2Item.setSetting_imageVisibility(View.GONE);
        frame3Item.setSetting_imageVisibility(View.GONE);
        frame4Item.setSetting_imageVisibility(View.GONE);
    }
    public void frame_2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setFps(25);
        BJCastSender.getInstance().setConfFps(25);
        frame1Item.setSetting_imageVisibility(View.GONE);
        frame3Item.setSetting_imageVisibility(View.GONE);
        frame4Item.setSetting_imageVisibility(View.GONE);
    }
    public void frame_3(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setFps(30);
        BJCastSender.getInstance().setConfFps(30);
        frame2Item.setSetting_imageVisibility(View.GONE);
        frame1Item.setSetting_imageVisibility(View.GONE);
        frame4Item.setSetting_imageVisibility(View.GONE);
    }
    public void frame_4(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setFps(60);
        BJCastSender.getInstance().setConfFps(60);
        frame2Item.setSetting_imageVisibility(View.GONE);
        frame3Item.setSetting_imageVisibility(View.GONE);
        frame1Item.setSetting_imageVisibility(View.GONE);

    }

    // 传输方式（1,2）
    public void trantype_1(View view){
        // Transport handlers set the weak-network flag in both AppSettings and the sender, so the
        // two always receive the same value.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setWeakNetworkFt(true);
        BJCastSender.getInstance().enableWeakNetworkFt(true);
        trantype2Item.setSetting_imageVisibility(View.GONE);
    }
    public void trantype_2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setWeakNetworkFt(false);
        BJCastSender.getInstance().enableWeakNetworkFt(false);
        trantype1Item.setSetting_imageVisibility(View.GONE);
    }

    public void playmode_1(View view){
        // Stores the localized realtime string, the form onCreate compares against, while the
        // sender gets the PlayMode enum.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setPlayMode(getString(R.string.realtime));
        BJCastSender.getInstance().setPlayerMode(PlayMode.REALTIME);
        playmode2Item.setSetting_imageVisibility(View.GONE);
        playmode3Item.setSetting_imageVisibility(View.GONE);
    }

    public void playmode_2(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setPlayMode(getString(R.string.normal));
        BJCastSender.getInstance().setPlayerMode(PlayMode.NORMAL);
        playmode1Item.setSetting_imageVisibility(View.GONE);
        playmode3Item.setSetting_imageVisibility(View.GONE);
    }

    public void playmode_3(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setPlayMode(getString(R.string.media));
        BJCastSender.getInstance().setPlayerMode(PlayMode.MEDIA);
        playmode2Item.setSetting_imageVisibility(View.GONE);
        playmode1Item.setSetting_imageVisibility(View.GONE);

    }

    /**
     * Turns audio off in AppSettings, the sender and AccessoryModule and hides the volume-control
     * block; disabling needs no permission.
     */
    public void disableAudio(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setAudioEnabled(false);
        BJCastSender.getInstance().enableAudio(false);
        AccessoryModule.getInstance().setEnableAudio(false);
        audioEnableItem.setSetting_imageVisibility(View.GONE);
        volumeControlLayout.setVisibility(View.GONE);
    }

    public void enableAudio(View view){
        // On API 23 and above RECORD_AUDIO is checked first, and if it is missing nothing is
        // applied now. The grant callback doesn't call applyAudioEnabled, so the setting is
        // applied on a later tap once the permission is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkAudioPermission()) {
                return;
            }
        }
        applyAudioEnabled(view);
    }

    /**
     * Returns true at once when RECORD_AUDIO is granted. Otherwise it shows an explanation dialog
     * and returns false before the user answers; agreeing starts the system request with code
     * 1000, which onRequestPermissionsResult checks, and refusing just closes the dialog.
     */
    public final boolean checkAudioPermission() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setTitle(R.string.sound_privacy).setMessage(R.string.sound_tips)
                    .setPositiveButton(R.string.agree_camera, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PlaySettingsActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1000);
                        }
                    }).setNegativeButton(R.string.refuse_camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            return false;
        }
        return true;
    }

    /**
     * Reached from enableAudio once the permission is held: checks the tapped item, enables audio
     * in AppSettings, the sender and AccessoryModule, and reveals the volume-control block.
     */
    public final void applyAudioEnabled(View view) {
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setAudioEnabled(true);
        BJCastSender.getInstance().enableAudio(true);
        AccessoryModule.getInstance().setEnableAudio(true);
        audioDisableItem.setSetting_imageVisibility(View.GONE);
        volumeControlLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Volume control is saved only in AppSettings; neither the sender nor AccessoryModule is told
     * here.
     */
    public void enableVolume(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setVolumeControlEnabled(true);
        volumeControlDisableItem.setSetting_imageVisibility(View.GONE);
    }

    public void disableVolume(View view){
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setVolumeControlEnabled(false);
        volumeControlEnableItem.setSetting_imageVisibility(View.GONE);
    }

    // 分辨率策略
    public void setStrategyRot(View view) {
        // Saves strategy 1 and hides strategy1Item and strategy0Item, matching onCreate where
        // value 1 checks strategy2Item; the strategy handlers only write AppSettings.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setResolutionStrategy(1);
        strategy1Item.setSetting_imageVisibility(View.GONE);
        strategy0Item.setSetting_imageVisibility(View.GONE);
    }

    public void setStrategyRes(View view) {
        // Saves strategy 2, which onCreate shows on strategy1Item, and hides the other two items.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setResolutionStrategy(2);
        strategy2Item.setSetting_imageVisibility(View.GONE);
        strategy0Item.setSetting_imageVisibility(View.GONE);
    }

    public void setStrategyDef(View view) {
        // Saves strategy 0, the value onCreate shows on strategy0Item.
        SettingItem m = (SettingItem) view;
        m.setSetting_imageVisibility(View.VISIBLE);
        AppSettings.getInstance().setResolutionStrategy(0);
        strategy1Item.setSetting_imageVisibility(View.GONE);
        strategy2Item.setSetting_imageVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 is the request code passed to requestPermissions in checkAudioPermission.
        if (requestCode == 1000) {
            // A grant needs no action here. After a refusal, a true rationale result means the
            // user can still be asked, so only a hint is shown; false means later requests won't
            // prompt, so the app details screen is opened for a manual grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权成功
            } else {
                // 授权失败
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    // 拒绝了授权
                    Toast.makeText(this, R.string.enable_audio_privacy, Toast.LENGTH_SHORT).show();
                } else {
                    // 拒绝了授权并勾选了不再提示
                    Toast.makeText(this, R.string.enable_audio_privacy1, Toast.LENGTH_SHORT).show();
                    openAppSettings();
                }
            }
        }
    }

    /**
     * Opens the system app details screen for this app, found through a package URI built from
     * getPackageName.
     */
    public final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

}
