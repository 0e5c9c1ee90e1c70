package com.belrito.android.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.android.log.AppUtils;
import com.belrito.android.log.VersionInfo;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class AboutFragment extends FocusFragment implements OnClickListener {

    public static final String TAG = AboutFragment.class.getSimpleName();

    // UI
    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;
    /**
     * infoView and webViewLayout alternate: the info tab shows the first, and the privacy and
     * legal tabs show the second.
     */
    private View infoView;
    private View webViewLayout;
    private View topDotLine;
    private View bottomDotLine;
    private Toolbar toolbar;
    private TextView copyrightText;
    private TextView versionText;
    private TextView buildNumberText;
    private WebView legalWebView;
    private TextView sendEmailView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, null, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        Resources resources = getResources();
        String s1 = resources.getString(R.string.app_name);

        // about_header is used as a format pattern with the app name as its single argument; the
        // result becomes the toolbar title that onResume also announces.
        String heading = String.format(getResources().getString(R.string.about_header), s1);
        toolbar.setTitle(heading);
        // Runs after the title is set so the menus are refreshed for this screen; see
        // onFocusReady.
        onFocusReady();
        toolbar.collapseActionView();

        // The toolbar's navigation button acts the same as the system back button.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();

            }
        });


        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);

        infoButton = (Button) view.findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        privacyButton = (Button) view.findViewById(R.id.privacy);
        privacyButton.setOnClickListener(this);
        legalButton = (Button) view.findViewById(R.id.legal);
        legalButton.setOnClickListener(this);
        infoView = view.findViewById(R.id.infoView);
        webViewLayout = view.findViewById(R.id.webViewLayout);

        sendEmailView = (TextView) view.findViewById(R.id.sendEmail);
        sendEmailView.setOnClickListener(this);

        topDotLine = view.findViewById(R.id.topDotLine);
        // The decorative dotted lines are hidden from accessibility services so screen readers do
        // not stop on them.
        android.support.v4.view.ViewCompat.setImportantForAccessibility(topDotLine, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bottomDotLine = view.findViewById(R.id.bottomDotLine);
        android.support.v4.view.ViewCompat.setImportantForAccessibility(bottomDotLine, View.IMPORTANT_FOR_ACCESSIBILITY_NO);


        versionText = (TextView) view.findViewById(R.id.version_name);
        versionText.setText(buildVersionText());

        copyrightText = (TextView) view.findViewById(R.id.copyright);
        copyrightText.setText(getString(R.string.app_name_with_product_family_prefix)
                + "\n" + getString(R.string.app_copyright) + "\n" + getString(R.string.app_website));

        buildNumberText = (TextView) view.findViewById(R.id.build_number);
        buildNumberText.setText(VersionInfo.getVersionWithCode(getActivity()));

        legalWebView = (WebView) view.findViewById(R.id.legalWebView);
        // Wide viewport with overview mode scales the HTML to the view width. With JavaScript and
        // zoom off, the raw pages display as static text, and the transparent background lets the
        // layout's background show through.
        legalWebView.getSettings().setUseWideViewPort(true);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setBackgroundColor(Color.TRANSPARENT);


        final TextView privacyTextView = (TextView) view.findViewById(R.id.privacy_text_view);
        String privacyUrl = getString(R.string.privacyPolicyURL);
        // An empty privacyPolicyURL resource hides the privacy link entirely.
        if (TextUtils.isEmpty(privacyUrl)) {
            privacyTextView.setVisibility(View.GONE);
        } else {
            privacyTextView.setVisibility(View.VISIBLE);
            // The %lang% token is replaced by the language_code resource, so a path segment
            // /%lang%/ with a language code of de becomes /de/. The result is copied into a final
            // local because the anonymous listener captures it.
            privacyUrl = privacyUrl.replace("%lang%", getString(R.string.language_code));
            final String localizedUrl = privacyUrl;
            privacyTextView.setClickable(true);
            privacyTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(localizedUrl));
                    // startActivity throws when no installed app can handle the view intent; the
                    // exception is swallowed, so the tap simply does nothing.
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        // No application can handle this request.
                    }
                }
            });
        }

        // All three tab buttons start unselected, so this click passes the guard in onClick,
        // selects the info tab and shows the info panel as the initial state.
        infoButton.performClick();
    }

    /**
     * Builds the version line: the version name plus a tablet or mobile label in parentheses, so
     * name 5.2 gives "5.2 (label)". That text is then inserted into the pre_about_mgs_version
     * pattern.
     */
    private String buildVersionText() {
        String str = VersionInfo.getVersionName(getActivity());
        String appendStr;

        if (ClientCommonApplication.getInstance().isTablet()) {
            appendStr = getString(R.string.version_tablet);
        } else {
            appendStr = getString(R.string.version_mobile);
        }

        str = str + " (" + appendStr + ")";

        String finalStr;
        // If formatting the pattern with the argument throws, the pattern is shown on its own
        // without the version text.
        try {
            finalStr = getString(R.string.pre_about_mgs_version, str);
        } catch (Exception e) {
            finalStr = getString(R.string.pre_about_mgs_version);
        }
        return finalStr;
    }

    @Override
    public void onClick(final View v) {
        // Each tab case is guarded by the button's selected state, so tapping the active tab
        // neither reloads the WebView nor changes visibility.
        switch (v.getId()) {
            case R.id.info:
                if (!infoButton.isSelected()) {
                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);
                    infoView.setVisibility(View.VISIBLE);
                    webViewLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.privacy:
                if (!privacyButton.isSelected()) {
                    // The base URL under android_res/raw lets relative references inside the HTML
                    // resolve to other raw resources. The privacy tab shows the license resource
                    // and reveals the send-email view.
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/",
                            AppUtils.readRawResource(getActivity(), R.raw.license),
                            "text/html",
                            null,
                            null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);
                    infoView.setVisibility(View.GONE);
                    webViewLayout.setVisibility(View.VISIBLE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.legal:
                if (!legalButton.isSelected()) {
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", AppUtils.readRawResource(getActivity(), R.raw.legal), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);
                    infoView.setVisibility(View.GONE);
                    webViewLayout.setVisibility(View.VISIBLE);
                    // The legal tab hides the send-email view, since sendLicenseEmail mails only
                    // the license text.
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.sendEmail:
                sendLicenseEmail(getActivity());
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Announces the toolbar title to accessibility services each time the screen resumes;
        // toolbar stays null until onViewCreated has run.
        if (toolbar != null)
            AccessibilityHelper.announceTitle(getActivity(), getView(), toolbar.getTitle());
    }

    @Override
    public final void onFocusReady() {
        // The activity's options menu is rebuilt only while the fragment is attached; the
        // toolbar's own menu is then prepared directly through onPrepareOptionsMenu.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        Menu menu;
        if (toolbar != null) {
            menu = toolbar.getMenu();
            onPrepareOptionsMenu(menu);
        }
    }

    /**
     * No particular view is offered as the default focus target.
     */
    @Override
    protected final View getDefaultFocusView() {
        return null;
    }

    /**
     * Reads the license HTML and turns it into plain text with Html.fromHtml to form the mail
     * body. The subject is the app name, a dash and the license agreement title, so app name X
     * gives "X- " followed by that title.
     */
    public static void sendLicenseEmail(Context ctx){
        String privacyData = AppUtils.readRawResource(ctx, R.raw.license);
        String subject = ctx.getResources().getString(R.string.app_name)
                + "- " + ctx.getResources().getString(R.string.license_agreement);

        AppUtils.sendEmail(ctx, subject, Html.fromHtml(privacyData).toString());

    }
}
