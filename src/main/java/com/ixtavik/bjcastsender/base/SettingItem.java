/*
 * Settings row view that inflates its layout and sets its label from the XML attribute set. Its
 * icon stays hidden until a caller shows it through the visibility setter.
 */
package com.ixtavik.bjcastsender.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixtavik.bjcastsender.R;

public class SettingItem extends ConstraintLayout {
    public TextView itemText;
    public ImageView itemImage;
    public SettingItem(Context context) {
        super(context);
    }
    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.setting_item, this);
        // Reads index 0 of the SettingItem styleable as the label. A missing attribute gives null,
        // which leaves the text empty.
        TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        String text = typedArray.getString(0);
        typedArray.recycle();//作用的是释放资源,清空TypedArray,重新使用时需再次调用obtainStyledAttributes()方法
        itemText=findViewById(R.id.setting_item);
        itemImage=findViewById(R.id.setting_item_image);
        itemText.setText(text);
        // The image starts GONE, so it takes no space until it is set to VISIBLE.
        setSetting_imageVisibility(View.GONE);
    }
    public void setSetting_imageVisibility(int visibility){
        itemImage.setVisibility(visibility);
    }
    /**
     * Replaces the label read from XML with a string resource id.
     */
    public void setSetting_item(int rid){
        itemText.setText(rid);
    }
}
