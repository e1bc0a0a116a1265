/*
 * Builds its layout in code, a centred title above a 72 dp play/pause button, and keeps it in step
 * with the shared VideoCastManager. onResume registers a consumer that closes the screen on
 * disconnection and then refreshes the controls, and onPause undoes both. Every button press reads
 * the state back from the manager through updateControls instead of keeping a copy. When no
 * manager exists, onCreate finishes early, so each later callback checks mCastManager for null
 * first. updateControls relies on onCreate having passed that check.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

/**
 * Full-screen controller of the media being cast, opened from the mini controller and the cast
 * notification with the "media" bundle. It shows the title and a play/pause button (neither for
 * content restricted by parental control), offers the cast button to stop casting, and closes when
 * the cast session ends. Going back returns to the
 * main screen without relocking parental control (InAppNavigation).
 */
public class CastControllerActivity extends AppCompatActivity implements InAppNavigation {

    private static final String TAG = CastControllerActivity.class.getSimpleName();

    /**
     * The shared manager from VideoCastManager.getInstance(). It is null when there is nothing to
     * control, and the activity then finishes at once.
     */
    private VideoCastManager mCastManager;
    private TextView mTitle;
    private ImageButton mPlayPause;

    /**
     * Registered only between onResume and onPause, so a disconnection while the screen is hidden
     * never reaches it. onResume's isConnected check covers that case.
     */
    private final VideoCastConsumer mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onDisconnected() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCastManager = VideoCastManager.getInstance();
        if (mCastManager == null) {
            ItvLog.w(TAG, "No cast manager, nothing to control");
            finish();
            return;
        }

        // dp(16) converts density-independent pixels to pixels, e.g. 32 px at density 2.0.
        int padding = dp(16);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        mTitle = new TextView(this);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mTitle.setTextColor(getResources().getColor(R.color.title_text_color));
        content.addView(mTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mPlayPause = new ImageButton(this);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mCastManager.togglePlayback();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    ItvLog.w(TAG, e.toString());
                }
                // Runs even after a failed toggle, so the button shows what the manager reports
                // and not the intended state.
                updateControls();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        buttonParams.topMargin = padding;
        content.addView(mPlayPause, buttonParams);
        setContentView(content);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The bundle's title is shown at once, before onResume asks the receiver. Restricted
        // content skips this so its title never appears, and updateControls later shows the
        // restricted string instead.
        Bundle media = getIntent().getBundleExtra("media");
        if (media != null && !mCastManager.isAdult()) {
            setMediaTitle(media.getString(VideoCastManager.EXTRA_TITLE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCastManager == null) {
            return;
        }
        // A session that ended while the screen was hidden sent no onDisconnected here, because
        // the consumer was unregistered, so the screen closes itself.
        if (!mCastManager.isConnected()) {
            finish();
            return;
        }
        // Each add and increment is matched by a remove and decrement in onPause, which keeps the
        // manager's UI count balanced over repeated resume/pause cycles.
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mCastManager.incrementUiCounter();
        updateControls();
    }

    @Override
    protected void onPause() {
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager.decrementUiCounter();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mCastManager != null) {
            // The cast button is added only when a manager exists. The method still returns true,
            // so the menu is shown.
            getMenuInflater().inflate(R.menu.cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the title and the play state of the media loaded on the receiver.
     */
    private void updateControls() {
        // Content restricted by parental control shows neither its title nor the controls, as on
        // the mini controller.
        if (mCastManager.isAdult()) {
            setMediaTitle(getString(R.string.restricted));
            // INVISIBLE rather than GONE keeps the button's space, so the centred title does not
            // move.
            mPlayPause.setVisibility(View.INVISIBLE);
            return;
        }
        mPlayPause.setVisibility(View.VISIBLE);
        try {
            // A failure is only logged. The title keeps what it showed before, such as the bundle
            // title from onCreate, and the play state below is still read.
            MediaInfo media = mCastManager.getRemoteMediaInformation();
            if (media != null && media.getMetadata() != null) {
                String title = media.getMetadata().getString(MediaMetadata.KEY_TITLE);
                if (title != null) {
                    setMediaTitle(title);
                }
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            ItvLog.w(TAG, e.toString());
        }
        boolean loaded = mCastManager.isRemoteMediaLoaded();
        // Disabled while nothing is loaded, so a tap cannot toggle empty media. The icon is still
        // picked from the playing state.
        mPlayPause.setEnabled(loaded);
        mPlayPause.setImageResource(mCastManager.isRemoteMediaPlaying()
                ? R.drawable.player_control_pause : R.drawable.player_control_play);
    }

    private void setMediaTitle(String title) {
        mTitle.setText(title);
        // Also sets the activity title, which the action bar shows.
        setTitle(title);
    }

    private int dp(int dp) {
        // Rounds instead of truncating: at density 1.5, 15 dp is 22.5 px and becomes 23 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
