/*
 * Describes a recording device by its state, name, network-DVR and PVR flags and two device ids.
 * It is built from a bare device id, copied from another RecorderUnit, or read from a mapped JSON
 * response. All fields are final, so every constructor and branch must assign each one exactly
 * once.
 */
package com.vallenex.android.interfaces.impl;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.RecorderUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class RecorderImpl implements RecorderUnit {

    private final DvrState mState;

    private final boolean mNDVR;

    private final boolean mPVREnabled;

    private final String mRSDeviceId;

    private final String mXtvDeviceId;

    private final String mName;

    /**
     * Treats the device as running and uses the given id only as its name, leaving both device ids
     * empty.
     */
    public RecorderImpl(String deviceId) {
        mState = DvrState.RUNNING;
        mNDVR = false;
        mPVREnabled = false;
        mRSDeviceId = "";
        mXtvDeviceId = "";
        mName = deviceId;
    }

    public RecorderImpl(RecorderUnit recorder) {
        // Only running or not running is kept: any state other than running becomes NOTRESPONDING.
        mState = recorder.isRunning() ? DvrState.RUNNING : DvrState.NOTRESPONDING;
        mNDVR = recorder.isNDVR();
        mPVREnabled = recorder.isPVREnabled();
        mRSDeviceId = recorder.getRSDeviceId();
        mXtvDeviceId = recorder.getXtvDeviceId();
        mName = recorder.getName();
    }

    public RecorderImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject result) {
        // valueOf throws IllegalArgumentException when the string matches no DvrState name, and a
        // missing key gives NOTRESPONDING.
        mState = DvrState.valueOf(dataMapper.valueFor(parser, result, "RecorderUnit.state", "NOTRESPONDING"));
        mName = dataMapper.valueFor(parser, result, "RecorderUnit.name", "");
        // A network DVR is recognised only by the exact name "Network DVR".
        mNDVR = mName.equals("Network DVR");

        if (!mNDVR) {
            mPVREnabled = dataMapper.valueFor(parser, result, "RecorderUnit.pvr_enabled", false);
            String ip = dataMapper.valueFor(parser, result, "RecorderUnit.ip", "");
            String port = dataMapper.valueFor(parser, result, "RecorderUnit.port", "");

            mRSDeviceId = ip + ":" + port;
        } else {
            mPVREnabled = false;
            mRSDeviceId = mName;
        }

        // Falls back to the RS device id when no Xtv id is given.
        mXtvDeviceId = dataMapper.valueFor(parser, result, "RecorderUnit.xtv_device_id", mRSDeviceId);
    }

    @Override
    public boolean isRunning() {
        return mState == DvrState.RUNNING;
    }

    @Override
    public boolean isNDVR() {
        return mNDVR;
    }

    @Override
    public boolean isPVREnabled() {
        return mPVREnabled;
    }

    @Override
    public String getRSDeviceId() {
        return mRSDeviceId;
    }

    @Override
    public String getXtvDeviceId() {
        return mXtvDeviceId;
    }

    @Override
    public String getName() {
        return mName;
    }

}
