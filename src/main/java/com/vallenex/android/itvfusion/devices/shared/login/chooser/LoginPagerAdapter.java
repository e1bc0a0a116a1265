/*
 * Builds the pages of the login account chooser. On phones each account gets its own page. On
 * tablets each page holds a row of up to six accounts. Each account view shows the name and an
 * avatar image, and a tap reports that account's list index to the PagerItemSelected listener.
 * setAccounts replaces the list and recounts the pages, and callers then notify the pager of the
 * change.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginPagerAdapter extends PagerAdapter {

    private static Map<String, Bitmap> urlBitmapMap = new HashMap<>();
    public static final int MAX_VISIBLE_ACCOUNTS = 6;
    private static final Handler loginChooserHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps an avatar value to a bundled drawable. Values not in the map fall back to the default
     * avatar.
     */
    private static final Map<String, Integer> avatars = new HashMap<String, Integer>() {{
        put("6", R.drawable.log_in_avatar_01);
        put("2", R.drawable.log_in_avatar_02);
        put("8", R.drawable.log_in_avatar_03);
        put("4", R.drawable.log_in_avatar_04);

    }};
    private final Context _context;
    private final boolean isTablet;


    private final int recommendedPadding;
    private final int accountsMargin;
    private final int tabletAccountWidth;


    private List<UserAccountObject> accounts;
    private int pageCount;
    private PagerItemSelected listener;

    public LoginPagerAdapter(Context context, final List<UserAccountObject> accounts, PagerItemSelected listener) {
        this._context = context;
        this.accounts = accounts;
        this.listener = listener;

        Resources res = _context.getResources();
        isTablet = res.getBoolean(R.bool.tablet);

        recommendedPadding = res.getDimensionPixelSize(R.dimen.recommended_padding);
        int width = res.getDisplayMetrics().widthPixels;
        accountsMargin = res.getDimensionPixelSize(R.dimen.accounts_margin);
        // Splits the screen width, minus the side padding and the margins, into six equal slots.
        // For example, width 1920, padding 32 and margin 8 give (1920 - 64 - 96) / 6 = 293 px.
        tabletAccountWidth = (width - (recommendedPadding * 2) - (accountsMargin * MAX_VISIBLE_ACCOUNTS * 2)) / MAX_VISIBLE_ACCOUNTS;

        calculatePages(accounts);
    }

    private void calculatePages(List<UserAccountObject> accounts) {
        if (isTablet) {
            // Rounds up on tablets. For example, 13 accounts give 2 full pages plus 1 partial
            // page, which is 3.
            pageCount = (accounts.size() / MAX_VISIBLE_ACCOUNTS) + (accounts.size() % MAX_VISIBLE_ACCOUNTS == 0 ? 0 : 1);
        } else {
            pageCount = accounts.size();
        }
    }


    public void setAccounts(@NonNull List<UserAccountObject> accounts) {
        // Copies the list so later changes by the caller do not alter the pages.
        this.accounts = new ItvList<>(accounts);
        calculatePages(this.accounts);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pagerView;
        if (isTablet) {
            pagerView = createAccountGrid(position, inflater);
        } else {
            pagerView = createAccountView(container, position, inflater);
        }
        // The position tag is what getItemPosition checks on phones.
        pagerView.setTag(position);
        container.addView(pagerView);
        return pagerView;
    }

    private View createAccountGrid(final int position, LayoutInflater inflater) {
        LinearLayout container = new LinearLayout(_context);
        int start = position * MAX_VISIBLE_ACCOUNTS;
        int endForNonLastPage = MAX_VISIBLE_ACCOUNTS;
        // On the last page only the remainder is shown. With 13 accounts, page 2 starts at 12,
        // accountsLeft is -5 and the remainder is 1, so the page ends at 13.
        int accountsLeft = accounts.size() - ((position + 1) * MAX_VISIBLE_ACCOUNTS);
        int endForLastPage = (accountsLeft > 0) ? endForNonLastPage : accounts.size() % MAX_VISIBLE_ACCOUNTS;
        // A remainder of zero means the final page is full. For example, 12 accounts end page 1 at
        // 12.
        if (endForLastPage == 0) {
            endForLastPage = endForNonLastPage;
        }
        int end = start + endForLastPage;


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(params);
        container.setPadding(recommendedPadding, recommendedPadding, recommendedPadding, recommendedPadding);
        for (int i = start; i < end; i++) {
            // Passes the account index, not the page, so a click on a tablet identifies the exact
            // account.
            View pagerView = createAccountView(container, i, inflater);
            container.addView(pagerView);
            LinearLayout.LayoutParams viewWeight = new LinearLayout.LayoutParams(tabletAccountWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            viewWeight.setMargins(accountsMargin, 0, accountsMargin, 0);
            pagerView.setLayoutParams(viewWeight);
        }
        return container;
    }

    @NonNull
    private View createAccountView(ViewGroup container, final int position, LayoutInflater inflater) {


        View pagerView = inflater.inflate(R.layout.single_user_fragment, container, false);
        pagerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(position);
            }
        });

        UserAccountObject user = accounts.get(position);

        TextView tvUsername = (TextView) pagerView.findViewById(R.id.single_user_username_tv);
        tvUsername.setText(user.getName());

        String userAvatarUrl = user.getUrlUserAvatar();
        ImageView ivAvatar = (ImageView) pagerView.findViewById(R.id.single_user_avatar_iv);
        // A missing URL, or one ending in "/null", shows the default avatar.
        if (userAvatarUrl == null || userAvatarUrl.endsWith("/null")) {
            ivAvatar.setImageResource(R.drawable.log_in_avatar_00);
        } else {
            if (avatars.containsKey(userAvatarUrl)) {
                ivAvatar.setImageResource(avatars.get(userAvatarUrl));
            } else {
                ivAvatar.setImageResource(R.drawable.log_in_avatar_00);
            }
        }


        return pagerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ItvLog.v("LoginPagerAdapter", "destroyed");
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // On phones, tagged page views are kept in place. On tablets every page is dropped and
        // recreated whenever the data changes.
        if (!isTablet && (object instanceof View)) {
            if (((View) object).getTag() != null) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }
}
