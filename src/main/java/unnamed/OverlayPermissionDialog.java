package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixtavik.bjcastsender.R;

/**
 * Asks the user to allow drawing over other apps. Like the privacy dialog, it is left only through
 * its two buttons, which call the listeners; the caller dismisses it.
 */
public class OverlayPermissionDialog extends Dialog {

    public interface AllowListener {
        void onAllow();
    }

    public interface DenyListener {
        void onDeny();
    }

    private AllowListener allowListener;
    private DenyListener denyListener;

    public OverlayPermissionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_permission_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.custom_choose_dialog_bg);
        setCancelable(false);
        findViewById(R.id.overlay_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowListener != null) {
                    allowListener.onAllow();
                }
            }
        });
        findViewById(R.id.overlay_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (denyListener != null) {
                    denyListener.onDeny();
                }
            }
        });
    }

    public void setOnAllowListener(AllowListener listener) {
        allowListener = listener;
    }

    public void setOnDenyListener(DenyListener listener) {
        denyListener = listener;
    }
}
