/*
 * Wraps a recorder unit, either one made from an id or one parsed from a JSON response, and
 * answers every Recorder query by delegating to a RecorderImpl.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.RecorderUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.RecorderImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class Dvr extends ItvObject implements Recorder {
	
	/**
	 * Static fields initialize in textual order, so this instance is built before RESP_MAPPER is
	 * assigned. This works only because the id constructor never touches RESP_MAPPER.
	 */
	public static final Dvr WHDVR = new Dvr("WHDVR");
	
	private RecorderUnit mRecorder;
	
	public Dvr(String id) {
		super(null, null);
		mRecorder = new RecorderImpl(id);
	}
	
	public Dvr(ItvJSONParser<?> parser, JSONObject jsonObj) {
		super(parser, jsonObj);
		mRecorder = new RecorderImpl(RESP_MAPPER, parser, jsonObj);
	}
	
	/**
	 * Maps each RecorderUnit.* response key to a target name, for example RecorderUnit.ip to
	 * rsDeviceIp. The parsing constructor passes this mapper to RecorderImpl.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		
		@Override
		public void initResponseMap(HashMap<String, String[]> responseMap) {
			responseMap.put("RecorderUnit.xtv_device_id", new String[] { "xtvDeviceId"} );
			responseMap.put("RecorderUnit.ip", new String[] { "rsDeviceIp"} );
			responseMap.put("RecorderUnit.port", new String[] { "rsDevicePort"} );
			responseMap.put("RecorderUnit.pvr_enabled", new String[] { "isPVREnabled"} );
			responseMap.put("RecorderUnit.name", new String[] { "name"} );
			responseMap.put("RecorderUnit.state", new String[] { "state"} );
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getUniqueId() {
		// The unique id is the recorder's RS device id, so two Dvr objects for the same device
		// share it.
		return getRSDeviceId();
	}

	@Override
	public boolean isRunning() {
		return mRecorder.isRunning();
	}

	@Override
	public boolean isNDVR() {
		return mRecorder.isNDVR();
	}

	@Override
	public boolean isPVREnabled() {
		return mRecorder.isPVREnabled();
	}

	@Override
	public String getRSDeviceId() {
		return mRecorder.getRSDeviceId();
	}

	@Override
	public String getXtvDeviceId() {
		return mRecorder.getXtvDeviceId();
	}

	@Override
	public String getName() {
		return mRecorder.getName();
	}
	

}
