package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.ItvScreenDevice.MessageCommand;

/**
 * Builds the pipe-separated command strings for devices identified by an InetAddress: the
 * MessageCommand name, then the fields, e.g. "PULL|42". Transcoding and content-available
 * messages have no pipe form, so ItvScreenDevice gets null for them.
 */
public class PipeMessageFactory extends AbsMessageFactory {

	public static final String SEPARATOR = "|";

	private static String join(MessageCommand command, Object... fields) {
		StringBuilder builder = new StringBuilder(command.name());
		for (Object field : fields) {
			builder.append(SEPARATOR).append(field);
		}
		return builder.toString();
	}

	public static String newPushMessage(String uri, Integer position, Integer commandId, String type) {
		return join(MessageCommand.PUSH, uri, position, commandId, type);
	}

	public static String newPullMessage(Integer commandId) {
		return join(MessageCommand.PULL, commandId);
	}

	public static String newStopMessage(Integer commandId) {
		return join(MessageCommand.STOP, commandId);
	}

	public static String newRemoteKeyMessage(ItvScreenRemoteKey key, Integer commandId) {
		return join(MessageCommand.REMOTE_KEY, key.getRemoteKey(), commandId);
	}

	public static String newNotificationMessage(Integer playStatus, Integer commandId) {
		return join(MessageCommand.ACK, playStatus, commandId);
	}
}
