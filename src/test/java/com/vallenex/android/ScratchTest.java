package com.vallenex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest extends AppTest {
    @Test
    public void phonePlay() throws Exception {
        Activity main = loginToMain("1001", "alex-pass");
        main.findViewById(R.id.main_content_dvr).performClick();
        idle(300);
        main.findViewById(R.id.recordings_sort_title).performClick();
        idle(1500);
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        list.expandGroup(0);
        idle(300);
        RecordingsJobsTest.shot(main, "p0");
        // first child
        View child = list.getChildAt(1);
        System.out.println("CHILD " + child + " tag " + child.getTag());
        list.performItemClick(child, 1, list.getItemIdAtPosition(1));
        idle(2000);
        RecordingsJobsTest.shot(main, "p1");
        for (int id : new int[]{R.id.details_play_btn, R.id.details_restart_btn, R.id.details_record_btn}) {
            View b = main.findViewById(id);
            System.out.println("BTN " + (b == null ? null : b + " " + ((TextView) b).getText() + " vis=" + b.getVisibility()));
        }
        View play = main.findViewById(R.id.details_play_btn);
        play.performClick();
        idle(3000);
        RecordingsJobsTest.shot(main, "p2");
        System.out.println("SHOWN " + ShadowDialog.getShownDialogs());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.findViewById(android.R.id.message) != null) System.out.println("MSG " + ((TextView) d.findViewById(android.R.id.message)).getText());
        System.out.println("ASSETS " + server.remoteScheduler().assets("C100"));
    }
}
