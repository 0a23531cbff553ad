package unnamed;

import android.content.res.Configuration;

/** How {@link DownloadBuilder} shows its update dialog. */
public class UpdateDialogConfig {
    public static final int BUTTON_DOWNLOAD = 0;
    public static final int BUTTON_IGNORE = 1;
    public static final int BUTTON_LATER = 2;

    /** Told which button the user pressed (BUTTON_*). */
    public interface ButtonClickListener {
        void onButtonClick(int id);
    }

    float widthRatio = 0.8f;
    float textSize = 14f;
    int orientation = Configuration.ORIENTATION_PORTRAIT;
    boolean forceUpdate;
    boolean cancelable = true;
    int buttonBackground;
    ButtonClickListener buttonClickListener;
    DownloadListener downloadListener;

    /** The dialog's width as a share of the screen's width (of its shorter side in landscape). */
    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    /** In sp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /** The screen's orientation, a Configuration.ORIENTATION_* value. */
    public void setStyle(int orientation) {
        this.orientation = orientation;
    }

    /** A forced update offers neither "ignore" nor "later". */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setButtonBackground(int drawableRes) {
        this.buttonBackground = drawableRes;
    }

    public void setButtonClickListener(ButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }
}
