package com.belrito.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.LoginMenuItem;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.Logger;
import com.belrito.android.util.AppUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.auth.AuthInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.NamedUrl;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The login menu.
 */
public class LoginMenu {

  private static final String TAG = LoginMenu.class.getName();

  private static List<LoginMenuItem> menuItems;

  /**
   * Tells if the menu has only one item defined, and that item is not the user defined entry.
   * 
   * @return true if the menu has only one item defined.
   */
  public static boolean isSingleMenuEntry() {
    List<LoginMenuItem> menuItems = getMenuItems();
    // A menu whose only entry is the user-defined one does not count as a single entry.
    return menuItems.size() == 1 && !menuItems.get(0).isUserDefined();
  }

  /**
   * Tells if there is an entry for user defined URL.
   * 
   * @return true if an entry for the user defined URL exists.
   */
  private static boolean hasUserDefinedEntry() {
    boolean result = false;
    for (LoginMenuItem menuItem : getMenuItems()) {
      if (menuItem.isUserDefined()) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Checks whether an entry for the given URL exists in the menu. It checks the host part of the URL, not the whole URL.
   * 
   * @param host
   *          the host part of the URL to search for.
   * @return true if an entry for the URL exists in the menu.
   */
  public static boolean containsUrl(final String host) {
    boolean result = false;
    for (LoginMenuItem item : getMenuItems()) {
      // Matching is exact and case-sensitive, and host must not be null.
      if (host.equals(item.getHostname())) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Gets the list of menu items.
   * 
   * @return the list of menu items.
   */
  public static List<LoginMenuItem> getMenuItems() {
    // The menu is built once and cached. A configured login URL replaces the whole resource menu
    // with one fixed entry.
    if (menuItems == null) {
      Resources resources = CallController.getInstance().getContext().getResources();
      menuItems = new ArrayList<LoginMenuItem>();
      if (!TextUtils.isEmpty(AppConfig.loginUrl)) {
        LoginMenuItem item = new LoginMenuItem();
        item.setHostname(AppConfig.loginUrl);
        item.setXsiActions(AppConfig.xsiActionsPath);
        item.setDomain(AppConfig.defaultContactDomain);
        item.setUserDefined(false);
        menuItems.add(item);
      }
      else {
        TypedArray ta = resources.obtainTypedArray(R.array.loginMenu);
        LoginMenuItem item = null;
        String userUrl = SessionUtils.getUserDefinedUrl();
        String userXsi = SessionUtils.getUserDefinedXsiActions();
        try {
          // Each menu entry takes five consecutive values in the array
          for (int i = 0; i < ta.length();) {
            item = new LoginMenuItem();
            item.setLocale(ta.getString(resources.getInteger(R.integer.locale) + i));
            if ("user_defined".equalsIgnoreCase(item.getLocale())) {
              item.setUserDefined(true);
            }
            item.setRegionName(ta.getString(resources.getInteger(R.integer.regionName) + i));
            if (item.isUserDefined() && TextUtils.isEmpty(item.getRegionName())) {
              item.setRegionName(resources.getString(R.string.login_regions_advanced));
            }
            // A stored user URL replaces the resource hostname and XSI path only when it is
            // non-empty.
            if (item.isUserDefined() && !userUrl.isEmpty()) {
              item.setHostname(userUrl);
              item.setXsiActions(userXsi);
            }
            else {
              item.setHostname(ta.getString(resources.getInteger(R.integer.hostname) + i));
              item.setXsiActions(ta.getString(resources.getInteger(R.integer.xsiactionsstring) + i));
            }
            item.setDomain(ta.getString(resources.getInteger(R.integer.domain) + i));

            // menuItems is already non-null here, so hasUserDefinedEntry() sees the entries added
            // so far. Only the first valid user-defined entry is kept.
            if (item.isValid() && !(item.isUserDefined() && hasUserDefinedEntry())) {
              menuItems.add(item);
            }
            i += 5;
          }
        }
        catch (Exception exc) {
          // Entries parsed before the failure stay in the menu.
          Logger.logException(TAG, "Exception while parsing loginMenu.", exc);
        }
        finally {
          ta.recycle();
        }
        Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? CallController.getInstance().getContext().getResources().getConfiguration().getLocales().get(0)
            : CallController.getInstance().getContext().getResources().getConfiguration().locale;
        // Entries for the current locale are moved to the top of the menu
        List<LoginMenuItem> tmpMenuItems = new ArrayList<LoginMenuItem>();
        for (Iterator<LoginMenuItem> iterator = menuItems.listIterator(); iterator.hasNext();) {
          item = iterator.next();

          // Locale.toString() gives forms like "en_US", so entry locales must use that form to
          // match.
          if (item.getLocale().equals(currentLocale.toString())) {
            tmpMenuItems.add(item);
            iterator.remove();
          }
        }
        // Matching entries move to the front in their original relative order.
        menuItems.addAll(0, tmpMenuItems);
        // If nothing valid was found, a user-defined entry is added, even if the stored URL is
        // empty.
        if (menuItems.isEmpty()) {
          item = new LoginMenuItem();
          item.setHostname(userUrl);
          item.setXsiActions(userXsi);
          item.setDomain(AppConfig.defaultContactDomain);
          item.setUserDefined(true);
          menuItems.add(item);
        }

      }
    }

    return menuItems;
  }

  /**
   * Refreshes the user defined url entry if some one was available. If there is not, nothing happens.
   */
  public static void refreshUserDefinedEntry() {
    if (menuItems != null) {
      for (LoginMenuItem item : menuItems) {
        if (item.isUserDefined()) {
          // This only updates the first user-defined entry. Before the menu is built, it does
          // nothing.
          String userUrl = SessionUtils.getUserDefinedUrl();
          String userXsi = SessionUtils.getUserDefinedXsiActions();
          if (!userUrl.isEmpty()) {
            item.setHostname(userUrl);
            item.setXsiActions(userXsi);
          }
          break;
        }
      }
    }
  }

  /**
   * If SSO functionality is activated, downloads the identity providers list.
   * 
   * @param ctx
   *          Context object to get preferences from, cannot be <code>null</code>.
   * @return the downloaded identity providers, empty if none could be downloaded.
   */
  public static ArrayList<NamedUrl> downloadIdps(Context ctx) {
    ArrayList<NamedUrl> identityProviders = new ArrayList<>();
    String xsiActionsPath;

    try {
      // xsiActionsPath is always set before the second block runs, because every failure path here
      // returns.
      xsiActionsPath = SessionUtils.getServerUrl();

      AuthInfo authInfo = XsiClient.getAuthInfo(ctx, AppUtils.getUserAgent(ctx), xsiActionsPath);
      if (!authInfo.isSsoEnabled()) {
        if (authInfo.isBasicAuthEnabled()) {
          SessionUtils.setSsoState(3);
        }
        else {
          SessionUtils.setSsoState(-1);
        }
        return identityProviders;
      }
      SessionUtils.setSsoState(2);
    }
    catch (XsiException xsiException) {
      SessionUtils.setSsoState(-1);
      return identityProviders;
    }

    try {
      String ssoContext;
      if (LoginSetupChecks.isProvisioningLess(ctx)) {
        ssoContext = SessionUtils.getEmail();
        // The email address may be used as SSO context in case of provisioning-less, so we need to extract domain
        // from it.
        final int startIndex = ssoContext.indexOf('@');
        if (startIndex > 0 && ssoContext.length() > startIndex + 1) {
          String extractedValue = ssoContext.substring(startIndex + 1);
          if (extractedValue.contains(".")) {
            ssoContext = extractedValue;
          }
        }
      }
      else {
        ssoContext = ctx.getString(R.string.sso_context);
      }

      identityProviders = XsiClient.getIdentityProviders(AppUtils.getUserAgent(ctx), xsiActionsPath, ssoContext);
    }
    catch (XsiException e) {
      // Caught exception does not interest us in any way.
    }

    return identityProviders;
  }
}
