/*
 * Edits the phone model name kept in AppSettings. The field starts with the saved name, or with
 * Build.MODEL when the saved name is empty, and the modify button saves the field's text and
 * closes the screen.
 */
package com.ixtavik.bjcastsender.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import unnamed.AppSettings;
import com.ixtavik.bjcastsender.base.BaseActivity;

public class RenamePhoneModelActivity extends BaseActivity implements View.OnClickListener {

    public ActivityTitle activityTitle;

    public EditText phoneModelEdit;
    public Button modifyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_phonemodel);

        //该页面的公用标题栏
        activityTitle = findViewById(R.id.play_activity_Title);
        activityTitle.setTitle(R.string.phonemodel_title);
        activityTitle.setOnclickBack(this);

        phoneModelEdit = findViewById(R.id.et_phonemodel);

        // Must run after phoneModelEdit is found, because loadPhoneModel writes into it.
        loadPhoneModel();

        modifyButton = findViewById(R.id.modify);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneModel = phoneModelEdit.getText().toString();
                // The text is saved as typed, even when empty; an empty saved name makes the next
                // visit fall back to Build.MODEL.
                AppSettings.getInstance().setPhoneModel(""+phoneModel);
                finish();
            }
        });
    }

    public final void loadPhoneModel() {
        String phoneModel = Build.MODEL;
        String name = AppSettings.getInstance().getPhoneModel();
        if ("".equals(name)) {
            phoneModelEdit.setText(phoneModel+"");
        } else {
            phoneModelEdit.setText(name+"");
        }
    }

    @Override
    public void onClick(View v) {
        // Back tap from the title bar leaves without saving any edit.
        onBackPressed();
    }

}
