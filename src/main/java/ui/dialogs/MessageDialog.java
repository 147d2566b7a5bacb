/*
 * A custom Android dialog that keeps its title, message, button texts, listeners, icon and
 * optional extra view in fields and applies them all when onCreate inflates the generic dialog
 * layout. Most setters only change fields, so their values reach the screen only if set before
 * onCreate runs. The gravity and visibility setters also update the message view at once when it
 * exists. The view fields stay null until onCreate, and the Back key only sets a flag instead of
 * closing the dialog.
 */
package ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valbenor.sounds.R;

public class MessageDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Spanned message;
    private String title;
    private View customView = null;
    private int iconResId = 0;
    private View.OnClickListener yesListener = null;
    private View.OnClickListener noListener = null;
    private String yesText;
    private String noText;
    private boolean yesAllCaps = false;
    private boolean noAllCaps = false;
    /**
     * Kept so onCreate can apply a value set before creation; the default VISIBLE makes onCreate
     * leave the layout's visibility alone.
     */
    int messageVisibility = View.VISIBLE;
    /**
     * Zero means unset: onCreate applies gravity only when this is nonzero.
     */
    int messageGravity = 0;
    Button noButton = null;
    Button yesButton = null;
    boolean created = false;
    /**
     * Set by onBackPressed and never cleared in this class, so it stays true after the first Back
     * press.
     */
    private boolean backPressed = false;
    LinearLayout contentLayout = null;

    public MessageDialog(Context context) {
        super(context);
    }

    public MessageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Requires onCreate to have run; before that noButton is null and this throws
     * NullPointerException.
     */
    public void clearNoButtonListener() {
        noButton.setOnClickListener(null);
    }

    public void clearYesButtonListener() {
        yesButton.setOnClickListener(null);
    }

    /**
     * Looks the container up on each call; it is the same view onCreate stores in contentLayout
     * and appends customView to.
     */
    public ViewGroup getDialogContent() {
        return findViewById(R.id.dialog_content);
    }

    public Spanned getMessage() {
        return this.message;
    }

    public Button getNoButton() {
        return this.noButton;
    }

    public void setNoAllCaps(boolean noAllCaps) {
        this.noAllCaps = noAllCaps;
    }

    public Button getYesButton() {
        return this.yesButton;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isBackPressed() {
        return this.backPressed;
    }

    /**
     * Applied both ways: stored for a later onCreate, and set on the live view if one exists.
     */
    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
        if (this.messageView != null) {
            this.messageView.setGravity(messageGravity);
        }
    }

    public void setMessageVisibility(int messageVisibility) {
        this.messageVisibility = messageVisibility;
        if (this.messageView != null) {
            this.messageView.setVisibility(messageVisibility);
        }
    }

    public void setMessage(Spanned message) {
        this.message = message;
    }

    /**
     * Dismisses the dialog first; the new text and listener reach the button only when onCreate
     * runs.
     */
    public void setNoButton(String text, View.OnClickListener listener) {
        dismiss();
        this.noText = text;
        this.noListener = listener;
    }

    public void setYesAllCaps(boolean yesAllCaps) {
        this.yesAllCaps = yesAllCaps;
    }

    public void setYesButton(String text, View.OnClickListener listener) {
        dismiss();
        this.yesText = text;
        this.yesListener = listener;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back neither cancels nor dismisses the dialog; callers can read
        // the flag through isBackPressed.
        this.backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_generic);
        this.titleView = findViewById(R.id.malertTitle);
        // A resource id of 0 leaves the title without a left drawable.
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(this.iconResId, 0, 0, 0);
        this.titleView.setText(getTitle());

        this.messageView = findViewById(R.id.alertMessage);
        this.messageView.setText(getMessage());
        // LinkMovementMethod makes link spans in the Spanned message clickable.
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());

        this.yesButton = findViewById(R.id.aleartYes);
        this.yesButton.setText(this.yesText);
        // The button is hidden when its text is null or empty; " " stays visible, since
        // equalsIgnoreCase("") only matches the empty string.
        if (this.yesText == null || this.yesText.equalsIgnoreCase("")) {
            this.yesButton.setVisibility(View.GONE);
        }
        this.yesButton.setOnClickListener(this.yesListener);
        this.noButton = findViewById(R.id.aleartNo);
        this.noButton.setText(this.noText);
        if (this.noText == null || this.noText.equalsIgnoreCase("")) {
            this.noButton.setVisibility(View.GONE);
        }
        this.noButton.setOnClickListener(this.noListener);

        this.yesButton.setAllCaps(this.yesAllCaps);
        this.noButton.setAllCaps(this.noAllCaps);
        this.contentLayout = findViewById(R.id.dialog_content);
        // The extra view is appended after whatever the layout already puts in the content
        // container.
        if (this.customView != null) {
            this.contentLayout.addView(this.customView);
        }
        this.created = true;
        // Only values that differ from the defaults are reapplied, to carry over settings made
        // before the view existed.
        if (this.messageVisibility != View.VISIBLE) {
            this.messageView.setVisibility(this.messageVisibility);
        }
        if (this.messageGravity != 0) {
            this.messageView.setGravity(this.messageGravity);
        }
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setTitleTextSize(int size) {
        // titleView is null until onCreate.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
