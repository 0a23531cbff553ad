/*
 * Dialog with a title, a name field and cancel and confirm buttons. Its views exist only after
 * onCreate, so setTitle, setName, setHintText and getName throw NullPointerException unless the
 * dialog has been created or shown first. Every edit runs the text through StringFilter, which
 * strips asterisks and trims the ends; if that changes the text, the field is rewritten. The
 * confirm button is greyed and disabled while the filtered text is empty. Button actions are left
 * to callers through the public view fields.
 */
package com.ixtavik.bjcastsender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtavik.bjcastsender.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CustomChooseEditDialog extends Dialog {

    public TextView title_text ;
    public TextView dialog_cancel ;
    public TextView dialog_confirm ;
    public EditText name_edit ;
    private CustomChooseEditDialog dialog;

    public CustomChooseEditDialog(@NonNull Context context) {
        super(context);
    }

    public CustomChooseEditDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CustomChooseEditDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_choose_edit_dialog);
        dialog = this;
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_choose_dialog_bg);
        title_text = findViewById(R.id.title_text);
        dialog_cancel = findViewById(R.id.dialog_cancel);
        dialog_confirm = findViewById(R.id.dialog_confirm);
        name_edit = findViewById(R.id.name_edit);
        name_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = name_edit.getText().toString();

                String newCode = StringFilter(input);
                // Rewriting only when the filter changed something stops the loop: setText fires
                // onTextChanged again, and on that second pass input already equals newCode.
                // Because the trim runs on every edit, a space typed at the end is removed at
                // once, so "my " becomes "my".
                if (!(input.equals(newCode))){
                    name_edit.setText(newCode);
                    //更新光标
                    name_edit.setSelection(newCode.length());
                }

                // Empty means empty after filtering, so a name made only of asterisks or spaces
                // keeps confirm disabled.
                if (newCode.length()==0){
                    dialog_confirm.setTextColor(getContext().getResources().getColor(R.color.color_et_left));
                    dialog_confirm.setEnabled(false);
                }else {
                    dialog_confirm.setTextColor(getContext().getResources().getColor(R.color.colorGreenText));
                    dialog_confirm.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void setTitle(String name){
        title_text.setText(name);
    }

    public void setName(String name){
        name_edit.setText(name);
        // Puts the cursor at the end of the filtered text. name must not be null.
        name_edit.setSelection(name_edit.getText().length());
    }

    public void setHintText(String text){
        name_edit.setHint(text);
    }

    public String getName(){
        return name_edit.getText().toString().trim();
    }

    /**
     * Removes every asterisk, then trims. For example, " *a*b " becomes "ab" and "**" becomes the
     * empty string.
     */
    public static String StringFilter(String str) throws PatternSyntaxException {
        //去掉所有星号并去除首尾空白

        String regEx = "\\*";

        Pattern p = Pattern.compile(regEx);

        Matcher m = p.matcher(str);

        return m.replaceAll("").trim();

    }
}
