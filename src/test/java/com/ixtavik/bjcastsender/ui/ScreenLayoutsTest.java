/*
 * Inflates the app's layouts outside their screens. It checks that each looked-up view has the
 * type the screens cast it to, along with the starting visibility and fixed values they rely on. A
 * single blank Robolectric activity gives the context for all three tests.
 */
package com.ixtavik.bjcastsender.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;
import com.ixtavik.bjcastsender.base.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens cast the views they look up: each layout must give them those types. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View inflate(int layout) {
        // A FrameLayout parent with attachToRoot false gives the root real layout params without
        // adding it anywhere.
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
    }

    @Test
    public void mainScreenStartsOnTheHomeViewWithTheHelpBlock() {
        View main = inflate(R.layout.activity_main_1);
        assertTrue(main.findViewById(R.id.editText) instanceof EditText);
        assertTrue(main.findViewById(R.id.phonemodel) instanceof EditText);
        assertTrue(main.findViewById(R.id.devicelist) instanceof RecyclerView);
        assertTrue(main.findViewById(R.id.select_device_status) instanceof ImageView);
        assertTrue(main.findViewById(R.id.include_full) instanceof RelativeLayout);
        // The main layout starts with the help block and the home view shown, and with both the
        // device row and the casting panel hidden.
        assertEquals(View.VISIBLE, ((LinearLayout) main.findViewById(R.id.ll_help_info)).getVisibility());
        assertEquals(View.GONE, ((RelativeLayout) main.findViewById(R.id.select_device)).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cll).getVisibility());
        ViewGroup casting = main.findViewById(R.id.casting_include);
        assertEquals(View.GONE, casting.getVisibility());
        // Views of the casting panel are looked up through the include's own root.
        assertTrue(casting.findViewById(R.id.btn_stop) instanceof LinearLayout);
        assertTrue(casting.findViewById(R.id.ripple_view) instanceof RippleView);
        assertTrue(casting.findViewById(R.id.tv_time) instanceof TextView);
    }

    @Test
    public void playSettingsHasEveryOptionAndTheFullGopRange() {
        View settings = inflate(R.layout.play_activity_settings);
        assertTrue(settings.findViewById(R.id.play_activity_Title) instanceof ActivityTitle);
        int[] items = {R.id.quality_1, R.id.quality_3, R.id.resolution_3, R.id.bitrate_5, R.id.frame_4,
                R.id.trantype_2, R.id.playmode_3, R.id.audio_enable, R.id.volume_control_disable,
                R.id.resolution_strategy_2};
        // Every listed setting must be clickable and must show a non-empty label.
        for (int id : items) {
            SettingItem item = settings.findViewById(id);
            assertTrue(item.isClickable());
            assertTrue(item.itemText.getText().length() > 0);
        }
        // bitrate_5 is the option labelled 8M.
        assertEquals("8M", ((SettingItem) settings.findViewById(R.id.bitrate_5)).itemText.getText().toString());
        // The GOP seek bar goes up to 3600.
        assertEquals(3600, ((SeekBar) settings.findViewById(R.id.seekBar)).getMax());
        assertTrue(settings.findViewById(R.id.et_gop) instanceof EditText);
        assertTrue(settings.findViewById(R.id.volume_control) instanceof ConstraintLayout);
        // The server entry lives in the separate activity_settings layout.
        assertTrue(inflate(R.layout.activity_settings).findViewById(R.id.server) instanceof ConstraintLayout);
    }

    @Test
    public void notificationLayoutTakesTheServiceTexts() {
        // RemoteViews is how a notification sets this layout's text and image, so applying it here
        // shows that tv_notif and iv_notif_sign accept those calls.
        RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.notification_custom_button);
        views.setTextViewText(R.id.tv_notif, "Living room");
        views.setImageViewResource(R.id.iv_notif_sign, R.mipmap.icon_stop);
        View shown = views.apply(activity, new FrameLayout(activity));
        assertEquals("Living room", ((TextView) shown.findViewById(R.id.tv_notif)).getText().toString());
    }
}
