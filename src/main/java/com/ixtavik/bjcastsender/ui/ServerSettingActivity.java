/*
 * Lets the user set the server address and a spinner choice, both read from and saved to
 * AppSettings. A text watcher passes every edit through CustomChooseEditDialog.StringFilter,
 * resets the text colour to gray and enables the modify button only when the filtered text is
 * non-empty. Tapping modify appends "/touping" to the address and builds a RequestBuilder request
 * from it; if that succeeds, the address as typed, without the suffix, and the spinner position
 * are saved and the screen closes. If the build throws IllegalArgumentException, the text turns
 * red and nothing is saved.
 */
package com.ixtavik.bjcastsender.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import unnamed.AppSettings;
import com.ixtavik.bjcastsender.base.BaseActivity;
import com.ixtavik.bjcastsender.dialog.CustomChooseEditDialog;
import unnamed.RequestBuilder;

public class ServerSettingActivity extends BaseActivity implements View.OnClickListener {

    private ActivityTitle titleBar;
    private Spinner spinner;
    private EditText addressEdit;
    private Button modifyButton;

    /**
     * Enabled for any non-zero length; for 0 the button is disabled so an empty address cannot be
     * confirmed.
     */
    public void updateConfirmButton(int length) {
        if (length != 0) {
            modifyButton.setEnabled(true);
        } else {
            modifyButton.setEnabled(false);
        }
    }

    /**
     * Listens only to the title bar's back control, so any click here leaves the screen.
     */
    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_new);

        titleBar = findViewById(R.id.play_activity_Title);
        spinner = findViewById(R.id.spinner);
        addressEdit = findViewById(R.id.server_adress);
        modifyButton = findViewById(R.id.modify);

        titleBar.setTitle(R.string.pin_title);
        titleBar.setOnclickBack(this);
        titleBar.setTitleSize(20.0f);
        titleBar.setTitleColor(getColor(R.color.black));

        // The saved address is loaded before the text watcher is attached, so this load is neither
        // filtered nor used to update the button.
        spinner.setSelection(AppSettings.getInstance().getServerIndex());
        addressEdit.setText(AppSettings.getInstance().getServerAddress());

        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                String address = addressEdit.getText().toString();

                if (address.equals("")) {
                } else {
                    try {
                        sb.append(address).append("/").append("touping");
                        try {
                            // 校验地址能否构造出合法的请求
                            RequestBuilder.Builder builder = new RequestBuilder.Builder();
                            builder.setUrl(sb.toString());
                            builder.build();
                            // Saving happens only after build() returns, so an address the builder
                            // rejects leaves the stored settings untouched.
                            AppSettings.getInstance().setServerAddress(address);
                            AppSettings.getInstance().setServerIndex(spinner.getSelectedItemPosition());
                            ServerSettingActivity.this.onBackPressed();
                        } catch (IllegalArgumentException e) {
                            // The red marks the rejected address until the next edit, when
                            // onTextChanged sets it back to gray.
                            addressEdit.setTextColor(Color.RED);
                        }
                    } catch (NumberFormatException e) {
                        Log.e("ServerSettingActivity", "confirm: " + e);
                    }
                }
            }
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addressEdit.setTextColor(Color.GRAY);
                String source = addressEdit.getText().toString();
                String filtered = CustomChooseEditDialog.StringFilter(source);
                if (!source.equals(filtered)) {
                    // Calling setText here re-enters onTextChanged; the re-entry stops once the
                    // filter returns its input unchanged, and the caret is moved to the end of the
                    // replaced text.
                    addressEdit.setText(filtered);
                    addressEdit.setSelection(filtered.length());
                }
                updateConfirmButton(filtered.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
