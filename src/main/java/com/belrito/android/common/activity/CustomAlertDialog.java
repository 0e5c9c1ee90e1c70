package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.StringUtils;

import org.belrito.client.common.R;

/**
 * Class to manage the custom alert dialog.
 */
public final class CustomAlertDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * the negative listener.
     */
    private OnClickListener negativeListener;

    /**
     * the neutral listener.
     */
    private OnClickListener neutralListener;

    /**
     * the positive listener.
     */
    private OnClickListener positiveListener;

    /**
     * a protected constructor for the CustomAlertDialog that calls the super class constructor.
     *
     * @param context
     *            an instance of the application context.
     *
     * @param theme
     *            the name of the theme.
     */
    protected CustomAlertDialog(Context context, int theme) {
        // Instances come from AlertDialogBuilder.create(), which sets up the content and
        // listeners.
        super(context, theme);
    }

    /**
     * Set the negative button listener.
     *
     * @param l
     *            a reference to the onClickListener that is associated with the negative button.
     */
    public void setNegativeListener(OnClickListener l) {
        negativeListener = l;
    }

    /**
     * Set the neutral button listener.
     *
     * @param l
     *            a reference to the onClickListener that is associated with the neutral button.
     */
    public void setNeutralListener(OnClickListener l) {
        neutralListener = l;
    }

    /**
     * Set the positive button listener.
     *
     * @param l
     *            a reference to the onClickListener that is associated with the positive button.
     */
    public void setPositiveListener(OnClickListener l) {
        positiveListener = l;
    }

    /**
     * Perform some action when the dialog button is clicked.
     *
     * @param v
     *            button view that have been clicked.
     */
    public void onClick(View v) {
        // create() replaces the button ids with the DialogInterface.BUTTON_* constants, so the id
        // names the button. Any other id falls through to default and does nothing.
        int whichButton = v.getId();

        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            if (positiveListener != null) {
                // When a listener is set, the dialog stays open unless the listener dismisses it.
                // Without a listener, the click simply dismisses.
                positiveListener.onClick(this, whichButton);
            } else {
                this.dismiss();
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            if (negativeListener != null) {
                negativeListener.onClick(this, whichButton);
            } else {
                dismiss();
            }
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            if (neutralListener != null) {
                neutralListener.onClick(this, whichButton);
            } else {
                dismiss();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builder class to construct the {@link CustomAlertDialog}.
     */
    public static final class AlertDialogBuilder {

        /**
         * the dialog being built.
         */
        CustomAlertDialog dialog = null;

        /**
         * content layout of dialog.
         */
        private LinearLayout contentLayout;

        /**
         * view to be added at the middle of the screen.
         */
        private View customView;

        /**
         * negative button listener.
         */
        private OnClickListener negativeListener;

        /**
         * neutral button listener.
         */
        private OnClickListener neutralListener;

        /**
         * positive button listener.
         */
        private OnClickListener positiveListener;

        /**
         * cancel listener.
         */
        private OnCancelListener cancelListener;

        /**
         * button bar of the dialog.
         */
        private RelativeLayout buttonBar;

        /**
         * allow multiple lines in the buttons, to keep text from being truncated.
         */
        private boolean multiLineButtons;

        /**
         * Message of the alert dialog.
         */
        private String message;

        /**
         * the resource ID for the negative button.
         */
        private int negativeButtonTextId = -1;

        /**
         * the resource ID for the neutral button.
         */
        private int neutralButtonTextId = -1;

        /**
         * the resource ID for the positive button.
         */
        private int positiveButtonTextId = -1;

        /**
         * the color resource ID for the positive button text.
         */
        private int positiveButtonColorId = -1;

        /**
         * CharSequence used to store the title of the dialog.
         */
        private CharSequence title;

        /**
         * Context of the application.
         */
        private Context context;

        /**
         * theme of the dialog.
         */
        private int themeResId = R.style.Dialog_Alert_Light;

        /** Dialog ui style uses inverse background. */
        private boolean incomingCall = false;

        /**
         * the flag that indicates that the dialog can be cancelled.
         */
        private boolean cancelable = false;

        /**
         * the flag that indicates that the dialog is canceled when touched outside its window.
         */
        private boolean canceledOnTouchOutside = false;

        /**
         * Constructor of AlertDialogBuilder.
         *
         * @param ctx
         *            refers to the context that the application is from.
         */
        public AlertDialogBuilder(Context ctx) {
            // This context is used for every string, dimension, view and the dialog itself.
            context = ctx;
        }

        /**
         * Set a custom view to be added to this alert dialog.
         *
         * @param view
         *            view to be add in alert dialog.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setCustomView(View view) {
            customView = view;
            return this;
        }

        /**
         * Set the style to use the incoming call colors and styling.
         *
         * @return the builder that was used to call this method.
         */
        public AlertDialogBuilder setIncomingCallStyle() {
            // incomingCall is set to true, so with this theme isInverseStyle returns true and the
            // inverse text appearances apply.
            themeResId = R.style.Dialog_Alert_IncomingCall;
            incomingCall = true;
            return this;
        }

        /**
         * Whether to use inverse text appearance.
         *
         * @return true if the inverse text appearance is used.
         */
        private boolean isInverseStyle() {
            // Inverse text is used only for the plain Dialog_Alert theme or when incomingCall is
            // true. The default light theme gets the normal styles.
            return incomingCall || (themeResId == R.style.Dialog_Alert);
        }

        /**
         * Set the title of the alert dialog.
         *
         * @param titleString
         *            title of the alert dialog.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setTitle(CharSequence titleString) {
            title = titleString;
            return this;
        }

        /**
         * Set the title of the alert dialog.
         *
         * @param titleResId
         *            the resource id of the title of the alert dialog.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setTitleResId(int titleResId) {
            // The string is resolved at once. A later setTitle or setTitleResId call replaces it,
            // so the last call wins.
            title = context.getString(titleResId);
            return this;
        }

        /**
         * Set the dialog to be dismissible with the "Back" key.
         *
         * @param isCancelable
         *            a boolean that is set whether the dialog is cancelable or not.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setCancelable(boolean isCancelable) {
            cancelable = isCancelable;
            return this;
        }

        /**
         * Set the dialog to be dismissible by touching outside the window.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setCanceledOnTouchOutside() {
            canceledOnTouchOutside = true;
            return this;
        }

        /**
         * Set the message of the alert dialog.
         *
         * @param aMessage
         *            the message of the alert dialog.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setMessage(String aMessage) {
            message = aMessage;
            return this;
        }

        /**
         * Set the message of the alert dialog.
         *
         * @param resId
         *            the resource ID of the message.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setMessageResId(int resId) {
            // A negative id is ignored and keeps any message already set.
            if (resId >= 0) {
                message = context.getString(resId);
            }
            return this;
        }

        /**
         * Set the positive button of the dialog.
         *
         * @param textId
         *            the label of the button.
         *
         * @param listener
         *            the listener that is associated with the positive button.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
            // A text id of -1 means no positive button. In create(), a button is set up only when
            // its text id is >= 0, but the listener is passed to the dialog either way.
            positiveButtonTextId = textId;
            positiveListener = listener;
            return this;
        }

        /**
         * Set the neutral button of the dialog.
         *
         * @param textId
         *            the label of the button.
         *
         * @param listener
         *            the listener that is associated with the neutral button.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setNeutralButton(int textId, OnClickListener listener) {
            neutralButtonTextId = textId;
            neutralListener = listener;
            return this;
        }

        /**
         * Set the negative button of the dialog.
         *
         * @param textId
         *            the label of the button.
         *
         * @param listener
         *            the listener that is associated with the negative button.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
            negativeButtonTextId = textId;
            negativeListener = listener;
            return this;
        }

        /**
         * Set the cancel listener.
         *
         * @param listener
         *            the listener that is called when the dialog is canceled.
         *
         * @return the builder that called this method.
         */
        public AlertDialogBuilder setOnCancelListener(OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * Support buttons with 2 lines of text.
         */
        public void setMultiLineButtons() {
            // This returns void, so it cannot be chained. It must be called before create() to
            // have any effect.
            multiLineButtons = true;

        }

        /**
         * Helper to allow two lines of text in standard buttons.
         *
         * @param button
         *            the button to convert to two lines.
         */
        private static void makeTwoLines(Button button) {
            // allow the text to use 2 lines.
            button.setLines(2);
            button.setMaxLines(2);
            button.setSingleLine(false);
        }

        /**
         * Create the dialog based on the builder's specifications.
         *
         * @return the newly created dialog.
         */
        public CustomAlertDialog create() {
            // Call create() only once per builder when a custom view is set, because a view can
            // have only one parent and addView throws the second time.
            dialog = new CustomAlertDialog(context, themeResId);

            // The order of the addView calls sets the vertical order: title, message, custom view,
            // then button bar.
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            // TextUtils.isEmpty treats null and "" alike, so neither adds a title row.
            if (!TextUtils.isEmpty(title)) {
                // have some title text
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                TextView titleLabel = new TextView(context);
                titleLabel.setText(title);

                if (isInverseStyle()) {
                    titleLabel.setTextAppearance(context,
                            R.style.TextAppearance_Inverse_DialogTitle);
                } else {
                    titleLabel.setTextAppearance(context, R.style.TextAppearance_DialogTitle);
                }

                // The title gets XXLarge padding on the left and right and Large padding on the
                // top and bottom.
                final int horizontalPadding = StringUtils.getDimensionPixelOffset(
                        context, R.dimen.viewOffsetXXLarge);

                final int verticalPadding = StringUtils.getDimensionPixelOffset(
                        context, R.dimen.viewOffsetLarge);
                titleLabel.setPadding(horizontalPadding, verticalPadding,
                        horizontalPadding, verticalPadding);
                // Bold is set after setTextAppearance, so it overrides the appearance's typeface
                // style.
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLayout.addView(titleLabel, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                content.addView(titleLayout, titleParams);
            }

            // As with the title, a null or empty message adds no view.
            if (!TextUtils.isEmpty(message)) {
                // have some message text
                messageView = new TextView(context);
                messageView.setText(message);

                if (isInverseStyle()) {
                    messageView.setTextAppearance(context,
                            R.style.TextAppearance_Inverse_DialogMessage);
                } else {
                    messageView.setTextAppearance(context,
                            R.style.TextAppearance_DialogMessage);
                }
                LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final int topMargin = StringUtils.getDimensionPixelOffset(
                        context, R.dimen.viewOffsetXLarge);

                final int otherMargins = StringUtils.getDimensionPixelOffset(
                            context, R.dimen.viewOffsetXXLarge);

                // The top margin uses XLarge, and the other three sides use XXLarge.
                messageParams.topMargin = topMargin;
                messageParams.bottomMargin = otherMargins;
                messageParams.leftMargin = otherMargins;
                messageParams.rightMargin = otherMargins;
                messageParams.gravity = Gravity.TOP;
                content.addView(messageView, messageParams);
            }
            if (customView != null) {
                // FILL_PARENT height with weight 1 lets the custom view take the vertical space
                // left between the message and the button bar.
                LinearLayout.LayoutParams customViewParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                customViewParam.leftMargin = StringUtils.getDimensionPixelOffset(
                        context, R.dimen.viewOffsetSmall);
                customViewParam.rightMargin = StringUtils.getDimensionPixelOffset(
                        context, R.dimen.viewOffsetSmall);
                customViewParam.weight = 1.0f;
                content.addView(customView, customViewParam);
            }

            // add the button bar (if there's a valid configuration)
            if ((positiveButtonTextId != -1) || (positiveListener != null)
                    || (neutralButtonTextId != -1) || (neutralListener != null)
                    || (negativeButtonTextId != -1) || (negativeListener != null)) {
                // This runs when any text id or any listener is set. Each button is still set up
                // only when its own text id is >= 0.
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                buttonBar = (RelativeLayout) inflater.inflate(
                        R.layout.dialog_button_bar, null);

                // positive default
                if (positiveButtonTextId >= 0) {
                    Button button = (Button) buttonBar.findViewById(R.id.button_positive);
                    CallController.getInstance().getColorProvider();
                    // This default color must come before the override below, which replaces it
                    // only when positiveButtonColorId is >= 0.
                    button.setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryButton));
                    // The id becomes the DialogInterface constant that onClick switches on. After
                    // this, R.id.button_positive no longer finds the button.
                    button.setId(DialogInterface.BUTTON_POSITIVE);
                    button.setText(context.getString(positiveButtonTextId));
                    if (positiveButtonColorId >= 0) {
                        button.setTextColor(
                                ContextCompat.getColor(context, positiveButtonColorId));
                    }
                    button.setVisibility(Button.VISIBLE);
                    // Clicks go to CustomAlertDialog.onClick, which calls the stored listener or
                    // dismisses.
                    button.setOnClickListener(dialog);
                    if (multiLineButtons) {
                        makeTwoLines(button);
                    }
                }

                if (neutralButtonTextId >= 0) {
                    Button button = (Button) buttonBar.findViewById(R.id.button_neutral);
                    CallController.getInstance().getColorProvider();
                    button.setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryButton));
                    button.setId(DialogInterface.BUTTON_NEUTRAL);
                    button.setText(context.getString(neutralButtonTextId));
                    button.setVisibility(Button.VISIBLE);

                    button.setOnClickListener(dialog);
                    if (multiLineButtons) {
                        makeTwoLines(button);
                    }
                }

                if (negativeButtonTextId >= 0) {
                    Button button = (Button) buttonBar.findViewById(R.id.button_negative);
                    CallController.getInstance().getColorProvider();
                    button.setTextColor(ContextCompat.getColor(context, R.color.CallPrimaryButton));
                    button.setId(DialogInterface.BUTTON_NEGATIVE);
                    button.setText(context.getString(negativeButtonTextId));
                    button.setVisibility(Button.VISIBLE);
                    button.setOnClickListener(dialog);
                    if (multiLineButtons) {
                        makeTwoLines(button);
                    }
                }
            } else {
                // The bar is left null when no button is configured, so none is added below.
                buttonBar = null;
            }

            if (buttonBar != null) {
                LinearLayout.LayoutParams buttonbarParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Gravity BOTTOM keeps the button bar at the bottom of the content layout.
                buttonbarParams.gravity = Gravity.BOTTOM;
                content.addView(buttonBar, buttonbarParams);
            }

            // ensure that the dialog content has a minimum width.
            final int dialogMinWidth = StringUtils.getDimensionPixelOffset(
                    context, R.dimen.minDialogWidth);
            // Without a minimum width, short titles and messages would shrink the dialog to fit
            // their text.
            content.setMinimumWidth(dialogMinWidth);

            // add the top-level content layout to the dialog.
            contentLayout = content;

            dialog.setContentView(contentLayout);

            // Listeners are copied into the dialog, so setter calls on the builder after create()
            // do not affect it.
            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            // cancelable defaults to false, so the Back key does not dismiss the dialog unless
            // setCancelable(true) was called.
            dialog.setCancelable(cancelable);
            // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable. Because it
            // runs after setCancelable, it overrides a false value there.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

        /** The layout holding the title of the custom alert dialog. */
        private LinearLayout titleLayout;

        /** The text view associated with the message of the custom alert dialog. */
        private TextView messageView;
    }

}
