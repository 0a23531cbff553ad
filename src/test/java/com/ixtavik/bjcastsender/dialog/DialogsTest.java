/*
 * Checks two dialogs on a plain Robolectric activity. The PIN editor rewrites its own text as it
 * is typed, and its confirm button follows whether anything is left. The privacy dialog swaps
 * between two panes and reports each button through the listener set before show().
 */
package com.ixtavik.bjcastsender.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ixtavik.bjcastsender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void pinEntryDropsAsterisksAndBlocksConfirmWhileEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomChooseEditDialog dialog = new CustomChooseEditDialog(activity);
        dialog.show();
        dialog.setTitle("PIN");
        assertEquals("PIN", dialog.title_text.getText().toString());

        // The surrounding spaces and the asterisks are both dropped, and the field itself is
        // rewritten, not only the value getName returns: " 1*2*34 " becomes "1234".
        dialog.name_edit.setText(" 1*2*34 ");
        assertEquals("1234", dialog.name_edit.getText().toString());
        assertEquals("1234", dialog.getName());
        assertTrue(dialog.dialog_confirm.isEnabled());

        // Text made only of asterisks leaves an empty name, which disables confirm and gives it
        // the color_et_left text colour.
        dialog.name_edit.setText("**");
        assertEquals("", dialog.getName());
        assertFalse(dialog.dialog_confirm.isEnabled());
        assertEquals(activity.getColor(R.color.color_et_left), dialog.dialog_confirm.getCurrentTextColor());

        dialog.setName(" T*V ");
        assertEquals("TV", dialog.getName());
        // setName filters the same way and puts the cursor after the filtered text, so " T*V "
        // becomes "TV" with the cursor at 2.
        assertEquals(2, dialog.name_edit.getSelectionEnd());
    }

    @Test
    public void privacyDialogSwapsToTheAgreementAndReportsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyDialog dialog = new PrivacyDialog(activity);
        // A two-slot array is used because the lambdas can capture only effectively final locals;
        // slot 0 counts agrees and slot 1 counts disagrees.
        final int[] answers = new int[2];
        dialog.setAgreeOnclickListener(() -> answers[0]++);
        dialog.setDisagreeOnclickListener(() -> answers[1]++);
        dialog.show();

        dialog.findViewById(R.id.user_agreement).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.user_agree).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.privacy_btn).getVisibility());
        dialog.findViewById(R.id.already_read).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.user_agree).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.privacy_btn).getVisibility());

        dialog.findViewById(R.id.dialog_agree).performClick();
        dialog.findViewById(R.id.dialog_disagree).performClick();
        assertEquals(1, answers[0]);
        assertEquals(1, answers[1]);
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }
}
