package com.vallenex.android.itvfusion.devices.shared.login.chooser;

/**
 * Told when an account is picked in the account chooser's pager.
 */
public interface PagerItemSelected {

    /**
     * @param accountIndex index of the picked account in the adapter's account list
     */
    void onItemSelected(int accountIndex);
}
