/*
 * Presents the session's user accounts as pages of a ViewPager backed by LoginPagerAdapter, with
 * one indicator dot per page. onCreateView loads the accounts, builds the pager and, on a fresh
 * creation, moves to the last logged user. onStart then decides whether to log in automatically.
 * Tapping an account sets currentUser and logs in. getLoginData turns currentUser's account id and
 * password into login data. When a login result arrives, the account list is reloaded, and the
 * pager and dots are rebuilt if the count changed.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.BOAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.LoginListener;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooserAuthFragment extends BOAuthFragment implements View.OnClickListener, LoginListener, ViewPager.OnPageChangeListener, PagerItemSelected {

    private final String TAG = getClass().getSimpleName();
    private ViewPager pager;
    private UserAccountObject currentUser;

    private LinearLayout indicatorsHolder;
    private ImageView[] dots;
    private Drawable viewpagerIndicatorSelected;
    private Drawable viewpagerIndicatorNotSelected;
    /**
     * A copy of the session's accounts. If that is unavailable, they come from the "user_accounts"
     * JSON argument.
     */
    private List<UserAccountObject> accounts;
    private LoginPagerAdapter customPagerAdapter;
    /**
     * True only for a chooser freshly created by the activity. It gates both preselection and the
     * automatic login in onStart.
     */
    private boolean isNotPopFromBackStack = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_list_accounts, container, false);
        viewpagerIndicatorSelected = ResourcesCompat.getDrawable(getResources(), R.drawable.view_pager_indicator_selected, null);
        viewpagerIndicatorNotSelected = ResourcesCompat.getDrawable(getResources(), R.drawable.view_pager_indicator_nonselected, null);

        pager = (ViewPager) view.findViewById(R.id.login_users_pager);
        getAccounts(view);

        String lastLoggedUsername = getArguments().getString(AccountChooserLogin.LAST_LOGGED_USER, null);

        UsersDataManager udm = ItvSession.getInstance().getUsers();
        UserAccountObject user = null;
        if (lastLoggedUsername != null && udm.areAccountsAvailable()) {
            user = udm.getCurrentAccount(lastLoggedUsername);
        }
        customPagerAdapter = new LoginPagerAdapter(getActivity(), accounts, this);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(customPagerAdapter);
        pager.addOnPageChangeListener(this);

        isNotPopFromBackStack = getArguments().getBoolean(AccountChooserLogin.NOT_POP_FROM_BACK_STACK, false);
        setupIndicatorsController(view);
        if (isNotPopFromBackStack) {
            setLastLoggedUser(user);
        }
        // Clears the flag in the arguments, so a rebuild from the back stack neither preselects
        // nor auto-logs in.
        getArguments().putBoolean(AccountChooserLogin.NOT_POP_FROM_BACK_STACK, false);

        return view;
    }

    private void shouldAutoLoginOrRefresh(boolean shouldAutoLogin) {
        // With exactly one account, and no regular auto-login due, that account logs in at once.
        if (accounts != null && accounts.size() == 1 && shouldAutoLogin && !shouldAutoLogin(getArguments())) {
            currentUser = accounts.get(0);
            login(false);
        } else if (currentUser != null && shouldAutoLogin && isTablet && !isTabletAutoLoginEnabled && getActivity().getIntent().getBooleanExtra("startedFromInitializer", false)) {
            login(true);
        }
    }

    private void setLastLoggedUser(UserAccountObject user) {
        if (user != null && accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).equals(user)) {
                    // On tablets several accounts share a page, so the page is the account index
                    // divided by the accounts per page. Example: index 7 is on page 1.
                    pager.setCurrentItem(isTablet ? i / LoginPagerAdapter.MAX_VISIBLE_ACCOUNTS : i);
                    currentUser = accounts.get(i);
                    break;
                }

            }
        }
    }

    @Override
    public void onStart() {
        // Runs before the superclass's start, using the flag read in onCreateView.
        shouldAutoLoginOrRefresh(isNotPopFromBackStack);
        super.onStart();
    }

    private void getAccounts(View view) {
        if (ItvSession.getInstance().getUsers() != null) {
            // Works on a copy. The adapter is refreshed only when its count differs from the new
            // account count, and then the dots are rebuilt for the new page count.
            accounts = new ItvList<>(ItvSession.getInstance().getUsers().getAccounts());
            if (customPagerAdapter != null && customPagerAdapter.getCount() != accounts.size()) {
                customPagerAdapter.setAccounts(accounts);
                customPagerAdapter.notifyDataSetChanged();
                indicatorsHolder.removeAllViews();
                setupIndicatorsController(view);

            }
        }
        if (accounts == null) {
            // Used only when the session gave no accounts. On bad JSON the error is logged and the
            // accounts stay null.
            try {
                String users = getArguments().getString("user_accounts", null);
                accounts = new ItvList<UserAccountObject>().parseFromJSONArray(new JSONArray(users), UserAccountObject.class);
            } catch (JSONException je) {
                ItvLog.e(TAG, je.toString());
            }
        }
    }

    private void setupIndicatorsController(View view) {
        indicatorsHolder = (LinearLayout) view.findViewById(R.id.login_list_indicators_holder);
        indicatorsHolder.removeAllViews();
        int dotsCount = customPagerAdapter.getCount();
        // Dots appear only with two or more pages. The current page's dot starts selected.
        if (dotsCount > 1) {
            dots = new ImageView[dotsCount];
            for (int i = 0; i < dotsCount; i++) {
                dots[i] = new ImageView(getActivity());
                dots[i].setImageDrawable(viewpagerIndicatorNotSelected);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Fixed 8 px horizontal gaps between the dots.
                params.setMargins(8, 0, 8, 0);

                indicatorsHolder.addView(dots[i], params);
            }
            dots[pager.getCurrentItem()].setImageDrawable(viewpagerIndicatorSelected);
        }
    }


    @Override
    public void onLoginResult(ItvSession.LoginData loginData) {
        getAccounts(getView());
    }

    @Override
    protected void enableChild(View child, Boolean enable) {
        child.setEnabled(true);
    }

    @Override
    public ItvSession.LoginData getLoginData(final boolean isOnlyForLoginAndGettingAccounts) {
        Bundle args = null;
        Activity activity = getActivity();
        // Prefers freshly read prefs from the hosting login activity over the arguments captured
        // at creation.
        if (activity != null && activity instanceof SharedLogin) {
            args = (((SharedLogin) activity).readStoredPrefs());
        }
        if (args == null) {
            args = getArguments();
        }

        // Requires currentUser to be set by a tap, by preselection, or by the single-account
        // login.
        return new ItvSession.LoginData(args.getString("server_url"), currentUser.getAccountId(), currentUser.getPassword(),
                args.getString("device_name"), SessionDataManager.UsernameType.ACCOUNT_ID,
                args.getBoolean("remember_me"), autoProvisionWithAccountId, subAccountsEnabled,
                isOnlyForLoginAndGettingAccounts);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int dotsCount = customPagerAdapter.getCount();
        // Resets every dot, then highlights only the selected page.
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(viewpagerIndicatorNotSelected);
        }

        dots[position].setImageDrawable(viewpagerIndicatorSelected);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemSelected(int item) {
        // The adapter reports account indexes, not page indexes, so this is valid on tablet grids
        // too.
        currentUser = accounts.get(item);
        login(false);
    }

    @Override
    protected boolean shouldAutoLogin(Bundle arguments) {
        boolean autologin = arguments.getBoolean("auto_login");
        // On tablets, auto-login also needs the chooser-specific flag, which defaults to the
        // resource setting.
        if (autologin && isTablet) {
            autologin = arguments.getBoolean("auto_login_chooser_tablet", isTabletAutoLoginEnabled);
        }
        return currentUser != null && autologin;
    }

	@Override
	protected void login(boolean onlyForLoginAndGettingAccounts) {
		// Clears the auto-login request before logging in, so later checks do not start a second
		// automatic login.
		getArguments().putBoolean("auto_login", false);
		super.login(onlyForLoginAndGettingAccounts);
	}
}
