package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMseCommunicator;

import java.net.InetAddress;

/**
 * Receives the command strings that a multiscreen communicator gets from other devices. The
 * sender address is given by LAN communication only; MSCS passes null and the sender is named by
 * the DeviceID inside the command.
 */
public interface OnCommandReceivedListener {

	void onCommandReceived(InetAddress sender, String command, Class<? extends AbsMseCommunicator> source);
}
