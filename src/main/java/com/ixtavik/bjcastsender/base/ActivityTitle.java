/*
 * Compound title bar: inflates its layout into itself and keeps references to the title text, back
 * button and background container. The setters then change these views for the hosting screen.
 */
package com.ixtavik.bjcastsender.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixtavik.bjcastsender.R;

public class ActivityTitle extends ConstraintLayout {
    public TextView titleView;
    public ConstraintLayout titleBackLayout;
    public Button backButton;
    public ActivityTitle(Context context) {
        super(context);
    }

    /**
     * Used when the view is declared in XML. Only this constructor inflates the layout and binds
     * the three views, so the setters depend on it having run.
     */
    public ActivityTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.activity_title, this);
        backButton = findViewById(R.id.button_back);
        titleView=findViewById(R.id.activity_title);
        titleBackLayout=findViewById(R.id.activity_title_back);
    }

    public void setOnclickBack(View.OnClickListener listener){
        backButton.setOnClickListener(listener);
    }
    public void setTitle(int rid){
        titleView.setText(rid);
    }
    public void setTitle(String string){
        titleView.setText(string);
    }
    /**
     * Colors the container behind the title, not the TextView, so the whole bar changes.
     */
    public void setTitleBackgroundColor(int color){
        titleBackLayout.setBackgroundColor(color);
    }
    public void setTitleColor(int color){
        titleView.setTextColor(color);
    }
    /**
     * TextView.setTextSize(float) reads the value as scaled pixels.
     */
    public void setTitleSize(float size){titleView.setTextSize(size);}
}
