package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/** Collection of UI helpers. */
public abstract class UiHelper {

    /** Opens the page of this app in the Play Store. */
    public static void openInStore(Context context) {
        // The store app is tried first through the market scheme. These flags open it as a
        // separate task and keep it out of this app's back stack.
        try { // try android market
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
        } catch (ActivityNotFoundException e) { // if Google Play App not installed, launch browser
            try {
                // Fallback to the web page when no app handles the market scheme. If no browser
                // exists either, the request is silently dropped.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException e2) { /* do nothing */ }
        }
    }

    // messages and alerts --------------------------------------------------------------------------------------------

    /**
     * Shows a temporary message, which disappears after seven seconds.
     *
     * @param context parent
     * @param res     id of text resource to display
     */
    public static void showResourceMessage(Context context, int res) {
        showTimedMessage(context, context.getString(res), 7000L);
    }

    /**
     * Shows a temporary error information, which disappears after seven seconds.
     *
     * @param context   parent
     * @param errorInfo detail information on the error
     */
    public static void showErrorMessage(Context context, String errorInfo) {
        // A null error text is replaced by the generic error message resource.
        if (errorInfo == null) errorInfo = context.getString(R.string.MsgErr);
        showTimedMessage(context, errorInfo, 7000L);
    }

    /**
     * Shows the help page from the assets in a dialog, in the current language if available, else in English.
     *
     * @param b      parent context
     * @param page   name of the page (before the language suffix and the extension .htm)
     * @param anchor reference in the page
     */
    public static void showHelp(final Context b, final String page, final String anchor) {
        final WebView webView = new WebView(b);
        // Loading is deferred by 100 ms and is started after the dialog is shown, which follows in
        // this method.
        webView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Opening and closing the asset only tests whether a page exists for the default
                // locale's language. An IOException means it does not, so English is used.
                String file = page + '_' + Locale.getDefault().getLanguage() + ".htm";
                try {
                    b.getAssets().open(file).close();
                } catch (IOException e) {
                    file = page + "_en.htm";
                }
                webView.loadUrl("file:///android_asset/" + file);
                webView.setWebViewClient(new WebViewClient() {
                    // The anchor jump triggers a second page load, which calls onPageFinished
                    // again. The flag ensures the jump happens only once and does not loop.
                    private boolean firstLoad = true;

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        if (anchor != null && firstLoad) {
                            webView.loadUrl(url + "#" + anchor);
                            firstLoad = false;
                        }
                    }
                });
            }
        }, 100);
        new AlertDialog.Builder(b).setIcon(R.mipmap.ico).setTitle(R.string.TitleHelp).setView(webView)
                .setPositiveButton(R.string.BtnTxtOk, null).show();
    }

    /**
     * Shows a temporary message, which disappears after seven seconds.
     *
     * @param context parent
     * @param res     id of text resource to display
     */
    public static void showResourceHint(Context context, int res) {
        showTimedMessage(context, context.getString(res), 7000L);
    }

    /**
     * Shows a temporary message, which disappears after four seconds.
     *
     * @param context parent
     * @param text    text message to display
     */
    public static void showShortMessage(final Context context, final String text) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textView = new TextView(context);
        // 24 / 6 = 4 dp of padding on each side, converted to pixels for the screen density.
        int padding = 24;
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                padding / 6f, context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);

        textView.setText(text);
        dialog.setContentView(textView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The dismissal is posted on the text view, so it runs on the UI thread after four
        // seconds. If the dialog was already cancelled by a touch outside, it is dismissed again.
        textView.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 4000);
    }

    /**
     * Shows a temporary message, which disappears after the specified delay.
     *
     * @param context  parent
     * @param text     text message to display
     * @param duration duration in milliseconds
     */
    private static void showTimedMessage(final Context context, final String text, final long duration) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textView = new TextView(context);
        int padding = 24;
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                padding / 6f, context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);

        textView.setText(text);
        dialog.setContentView(textView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        textView.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, duration);
    }

    // themes ---------------------------------------------------------------------------------------------------------

    /**
     * Changes the colour of the drawable, so that black drawables become white for dark themes.
     *
     * @param drawable drawable to tweak
     */
    private static void applyThemeTint(Drawable drawable) {
        // Only the three dark theme names turn the drawable white. Any other theme clears the
        // filter so that earlier tinting does not remain.
        switch (TheApp.currentThemeName()) {
            case "HoloDark":
            case "Dark":
            case "MaterialDark":
                // SRC_IN keeps the drawable's alpha and replaces its colour, so black shapes
                // become white and transparent areas stay transparent.
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawable.setColorFilter(null);
        }
    }

    /**
     * Changes the colour of the image, so that black images become white for dark themes.
     *
     * @param image image to tweak
     */
    private static void applyThemeTintToView(ImageView image) {
        switch (TheApp.currentThemeName()) {
            case "HoloDark":
            case "Dark":
            case "MaterialDark":
                // Views use SRC_ATOP, which also paints only where the image is opaque.
                image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                image.setColorFilter(null);
        }
    }

    /**
     * Creates a drawable that draws the outline of a rectangle.
     *
     * @param colour colour of the frame
     * @param width  width of the lines of the frame
     * @return a drawable that draws a rectangle in the specified colour
     */
    public static Drawable createOutlineDrawable(int colour, int width) {
        ShapeDrawable d = new ShapeDrawable(new RectShape());
        Paint p = d.getPaint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setColor(colour);
        return d;
    }

    /**
     * Tests whether any menu item of the given menu has an icon.
     *
     * @param menu menu with items to test
     * @return whether any of the menu items has an icon set
     */
    private static boolean hasMenuIcons(final Menu menu) {
        for (int i = 0, menuSize = menu.size(); i < menuSize; ++i) {
            if (menu.getItem(i).getIcon() != null) return true;
        }
        return false;
    }

    // views  ---------------------------------------------------------------------------------------------------------

    /**
     * TextView right aligned inside a vertically centered table cell.
     *
     * @param context application context to create the view in
     * @param text    text to display
     * @return new view
     */
    public static TextView createRightAlignedText(Context context, String text) {
        TextView view = createEndAlignedView(context);
        view.setText(text);
        return view;
    }

    /**
     * TextView right aligned inside a vertically centered table cell.
     *
     * @param context application context to create the view in
     * @param resId   text resource identifier
     * @return new view
     */
    public static TextView createRightAlignedText(Context context, int resId) {
        TextView text = createEndAlignedView(context);
        text.setText(resId);
        return text;
    }

    /**
     * Hides the software keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        // With no focused view, a new detached view stands in. Its window token is then likely
        // null, and the hide request does nothing.
        if (v == null) v = new View(activity);
        InputMethodManager m = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m != null)
            m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

    /**
     * Shows the icons of the menu items as images in front of their titles.
     *
     * @param context application context for image resource size
     * @param menu    menu with items to tweak
     */
    public static void addMenuIcons(final Context context, final PopupMenu menu) {
        final Menu m = menu.getMenu();
        // Menus without any icon are left untouched. Otherwise every item gets an icon or a
        // transparent placeholder, so all titles stay aligned.
        if (hasMenuIcons(m)) {
            final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    24, context.getResources().getDisplayMetrics());
            for (int i = 0, menuSize = m.size(); i < menuSize; ++i) {
                MenuItem item = m.getItem(i);
                addIconToItem(item, width);
                Menu subMenu = item.getSubMenu();
                // Only one level of submenus is processed.
                if (subMenu != null && hasMenuIcons(subMenu)) {
                    for (int j = 0, size = subMenu.size(); j < size; ++j) {
                        addIconToItem(subMenu.getItem(j), width);
                    }
                }
            }
        }
    }

    /**
     * Moves the icon of the item into its title, using a transparent placeholder when no icon is set.
     *
     * @param item  menu item to transfer the icon from and to
     * @param width size of the icon in pixels
     */
    private static void addIconToItem(MenuItem item, int width) {
        Drawable icon = item.getIcon();
        // A transparent placeholder takes the space of a missing icon, so titles without an icon
        // are indented like the others.
        if (icon == null) icon = new ColorDrawable(Color.TRANSPARENT);
        applyThemeTint(icon);
        icon.setBounds(0, 0, width, width);
        // Four spaces are prepended. The image span replaces only the first one, and the remaining
        // three form the gap before the title.
        final StringBuilder text = new StringBuilder("    ").append(item.getTitle());
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int s = 0;
        int e = 1;
        builder.setSpan(new ImageSpan(icon), s, e, 0);
        item.setTitle(builder);
        // The icon is removed from the item so it is not drawn a second time beside the title.
        item.setIcon(null);
    }

    public static ArrayAdapter createListAdapter(Context context, ArrayList list) {
        ArrayAdapter<?> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static ArrayAdapter createArrayAdapter(Context context, Object[] objects) {
        ArrayAdapter<?> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, objects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static TextView createHeaderView(Context context) {
        TextView view = new TextView(context, null, android.R.attr.titleTextStyle);
        view.setBackgroundDrawable(createOutlineDrawable(
                view.getTextColors().getDefaultColor(), 1));
        view.setPadding(1, 1, 1, 1);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public static TextView createHeaderView(Context context, int resId) {
        TextView view = createHeaderView(context);
        view.setText(resId);
        return view;
    }

    public static TextView createHeaderView(Context context, String text) {
        TextView view = createHeaderView(context);
        view.setText(text);
        return view;
    }

    public static EditText createNumberField(Context context, int id) {
        EditText valueField = new EditText(context);
        valueField.setGravity(Gravity.CENTER_HORIZONTAL);
        // The phone keyboard is requested for numeric entry, presumably because it still offers
        // signs and separators. The text itself is not restricted.
        valueField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        valueField.setSingleLine(true);
        valueField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        valueField.setSelectAllOnFocus(true);
        valueField.setId(id);
        return valueField;
    }

    public static Drawable loadTintedDrawable(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        applyThemeTint(drawable);
        return drawable;
    }

    public static View createSeparator(Context context) {
        final View separator = new View(context);
        int height = 16;
        // 16 / 8 = 2 dp line height. The shift below halves it, giving 1 dp margins above and
        // below.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height / 8f, context.getResources().getDisplayMetrics());
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, height);
        height >>= 1;
        params.setMargins(0, height, 0, height);
        separator.setLayoutParams(params);
        // Every branch sets the same mid grey, so the colour currently does not depend on the
        // theme.
        switch (TheApp.currentThemeName()) {
            case "HoloDark":
            case "MaterialDark":
            case "Dark":
                separator.setBackgroundColor(0xFF808080);
                break;
            case "Light":
                separator.setBackgroundColor(0xFF808080);
                break;
            default:
                separator.setBackgroundColor(0xFF808080);
        }
        return separator;
    }

    public static ImageButton createIconButton(Context context,
                                               float widthDp, float heightDp,
                                               int iconRes, View.OnClickListener listener) {
        // The override also dims the button whenever it is disabled later, not only at creation.
        ImageButton button = new ImageButton(context) {
            // disabled buttons are shown translucent
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : 0.3f);
            }
        };
        button.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
                context.getResources().getDisplayMetrics()));
        button.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                context.getResources().getDisplayMetrics()));

        button.setImageResource(iconRes);
        // The icon resource doubles as the view id, which lets click listeners tell buttons apart
        // by their drawable.
        button.setId(iconRes);
        applyThemeTintToView(button);
        button.setOnClickListener(listener);
        return button;
    }

    public static ImageButton createDefaultIconButton(Context context, int iconRes,
                                                      View.OnClickListener listener) {
        return createIconButton(context, TheApp.isLargeScreen() ? 72 : 56f, 48f, iconRes, listener);
    }

    public static ImageView createTintedImage(Context context, int iconRes) {
        ImageView image = new ImageView(context);
        image.setImageResource(iconRes);
        applyThemeTintToView(image);
        return image;
    }

    public static EditText createInputField(Context context, int id) {
        EditText input = new EditText(context);
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        input.setSelectAllOnFocus(true);
        input.setId(id);
        return input;
    }

    public static Button createTextButton(Context context, int textRes, View.OnClickListener listener) {
        Button okButton = new Button(context);
        okButton.setText(textRes);
        // The text resource doubles as the view id, in the same way as icon buttons.
        okButton.setId(textRes);
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setAllCaps(false);
        okButton.setOnClickListener(listener);
        return okButton;
    }

    public static Button createBorderlessButton(Context context, String text, int buttonId,
                                                View.OnClickListener listener) {
        Button okButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        okButton.setText(text);
        okButton.setId(buttonId);
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setAllCaps(false);
        okButton.setOnClickListener(listener);
        return okButton;
    }

    public static EditText createCapsInputField(Context context, int id, boolean toUpper) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        input.setSelectAllOnFocus(true);
        input.setAllCaps(toUpper);
        int style;
        // Upper case mode capitalises every character and also displays the text in capitals.
        // Otherwise only word initials are capitalised.
        if (toUpper) style = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        else style = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | style);

        input.setId(id);
        return input;
    }

    public static TextView createTitleView(Context context, String text) {
        TextView title = new TextView(context, null, android.R.attr.titleTextStyle);
        title.setBackgroundDrawable(
                UiHelper.createOutlineDrawable(title.getTextColors().getDefaultColor(), 1));
        title.setPadding(1, 1, 1, 1);
        title.setGravity(Gravity.CENTER);
        title.setText(text);
        return title;
    }

    public static TextView createListItemView(Context context) {
        final TextView textView = new TextView(context, null, android.R.attr.textAppearance);
        textView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                context.getResources().getDisplayMetrics()));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * TextView right aligned inside a vertically centered table cell.
     *
     * @param context application context to create the view in
     * @return new view
     */
    private static TextView createEndAlignedView(Context context) {
        TextView text = new TextView(context);
        int h = Gravity.END;
        text.setGravity(h | Gravity.CENTER_VERTICAL);
        return text;
    }
}
