/*
 * Shows the screen for a failed RS login with a retry button and a skip-and-continue button. Both
 * are handled in onClick, which passes the choice to the hosting SharedLogin activity: retry leads
 * to its retry warning, skip to its warning that RS will not work.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vallenex.android.itvfusion.R;

public class RSFailedFragment extends Fragment implements View.OnClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View containerView = inflater.inflate(R.layout.failed_rs_fragment, container, false);

    Button continueBtn = (Button)containerView.findViewById(R.id.failed_rs_skip_continue_btn);
    Button retryBtn = (Button)containerView.findViewById(R.id.failed_rs_retry_btn);
    retryBtn.setOnClickListener(this);
    continueBtn.setOnClickListener(this);

    return containerView;
  }

  /**
   * The hosting activity must be a SharedLogin; clicks from any other view fall to the default
   * branch and do nothing.
   */
  @Override
  public void onClick(View v) {
    SharedLogin loginActivity = (SharedLogin)getActivity();
    switch (v.getId()) {
      case R.id.failed_rs_retry_btn:
        loginActivity.showRSRetryWarning();
        break;
      case R.id.failed_rs_skip_continue_btn:
        loginActivity.showRSWillNotWorkWarning();
        break;
      default:
        break;
    }
  }
}
