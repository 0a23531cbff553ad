/*
 * Builds SettingItem and DeviceAdapter directly inside a bare Activity, away from the app's
 * screens, to check how they bind data. SettingItem takes its text from the setting_text attribute
 * and keeps its image hidden until the setter shows it. DeviceAdapter fills each row from a
 * BJCastRender and passes a tapped button to its listener, together with the row view and the
 * position. Partial binds with a payload change only what that payload covers. The list is
 * measured and laid out by hand at a fixed size, so its rows exist as children as soon as the
 * assertions run.
 */
package com.ixtavik.bjcastsender.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.BJCastRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The project's own views, inflated from its own resources through the resource apk. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void settingItemShowsItsAttributeTextWithTheImageHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set is built in code, so the view reads setting_text as it would from a
        // layout.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.setting_text, "1080P").build();
        SettingItem item = new SettingItem(activity, attrs);
        assertEquals("1080P", item.itemText.getText().toString());
        assertEquals(View.GONE, item.itemImage.getVisibility());
        // The setter makes the hidden image visible.
        item.setSetting_imageVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, item.itemImage.getVisibility());
    }

    @Test
    public void deviceListBindsRowsAndReportsTheTappedButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BJCastRender> renders = new ArrayList<>(Arrays.asList(
                new BJCastRender("id1", "Living room", "10.0.0.2", 8190, "_bjcast2._tcp."),
                new BJCastRender("id2", "Office", "10.0.0.3", 8190, "_bjcast2._tcp.")));
        DeviceAdapter adapter = new DeviceAdapter(renders);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // An exact size of 800 by 1200 gives enough room for both rows to be created by the
        // layout.
        activity.setContentView(list, new FrameLayout.LayoutParams(800, 1200));
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        assertEquals(2, list.getChildCount());

        // The second row is used so that the reported position must be 1, not a default of 0.
        View row = list.getChildAt(1);
        assertEquals("Office", ((android.widget.TextView) row.findViewById(R.id.devicename)).getText().toString());
        assertEquals("10.0.0.3", ((android.widget.TextView) row.findViewById(R.id.deviceip)).getText().toString());

        // An array lets the lambda record its three arguments.
        final Object[] clicked = new Object[3];
        adapter.setOnItemClickListener((view, v, position) -> {
            clicked[0] = view; clicked[1] = v; clicked[2] = position;
        });
        row.findViewById(R.id.notify_full).performClick();
        // The listener gets the row's own view, the tapped button and the adapter position.
        assertSame(row, clicked[0]);
        assertEquals(R.id.notify_full, ((View) clicked[1]).getId());
        assertEquals(1, clicked[2]);
    }

    @Test
    public void partialBindSwitchesTheFullScreenIconAndResetsTheRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BJCastRender> renders = new ArrayList<>();
        renders.add(new BJCastRender("id1", "TV", "10.0.0.2", 8190, "_bjcast2._tcp."));
        DeviceAdapter adapter = new DeviceAdapter(renders);
        // The holder is created against a plain FrameLayout parent, and no RecyclerView is
        // involved.
        DeviceAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // The full-screen block is made visible first, so its reset by the later payload can be
        // seen.
        holder.include_full.setVisibility(View.VISIBLE);

        // The full payload switches the full-screen icon, and notfull switches it back.
        adapter.onBindViewHolder(holder, 0, new ArrayList<>(Arrays.asList((Object) "full")));
        assertEquals(R.mipmap.select_full_2, shadowOf(holder.device_notify_full.getBackground()).getCreatedFromResId());
        adapter.onBindViewHolder(holder, 0, new ArrayList<>(Arrays.asList((Object) "notfull")));
        assertEquals(R.mipmap.select_not_full_2, shadowOf(holder.device_notify_full.getBackground()).getCreatedFromResId());

        // The integer payload 1 hides the full-screen block and sets the status icon to
        // start_share_2.
        adapter.onBindViewHolder(holder, 0, new ArrayList<>(Arrays.asList((Object) 1)));
        assertEquals(View.GONE, holder.include_full.getVisibility());
        assertNotNull(holder.device_image_status.getBackground());
        assertEquals(R.mipmap.start_share_2, shadowOf(holder.device_image_status.getBackground()).getCreatedFromResId());
    }
}
