package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;

/**
 * A grid of programs: channelSpan rows of the lineup, starting at startingChannel, from
 * startDateTime on. Rows that were never set are null.
 */
public class EpgPage {

	private final int startChannel;
	private final long startDateTime;
	private final ItvList<TvProgram>[] channels;

	@SuppressWarnings("unchecked")
	public EpgPage(int startingChannel, int channelSpan, long startDateTime) {
		this.startChannel = startingChannel;
		this.startDateTime = startDateTime;
		this.channels = new ItvList[Math.max(0, channelSpan)];
	}

	public void set(int relativeRow, ItvList<TvProgram> programs) {
		channels[relativeRow] = programs;
	}

	/**
	 * Returns null when the index is outside the page or the row is unset.
	 */
	public ItvList<TvProgram> getChannelWithIndex(int absoluteChannelIndex) {
		int row = absoluteChannelIndex - startChannel;
		return row >= 0 && row < channels.length ? channels[row] : null;
	}

	public ItvList<TvProgram>[] getChannels() {
		return channels;
	}

	public int getStartChannel() {
		return startChannel;
	}

	public int size() {
		return channels.length;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	/**
	 * The latest end of any program on the page, and never earlier than the start.
	 */
	public long getEndDateTime() {
		long end = startDateTime;
		for (ItvList<TvProgram> channel : channels) {
			if (channel != null) {
				for (TvProgram program : channel) {
					end = Math.max(end, program.getEndDateTime());
				}
			}
		}
		return end;
	}

	/**
	 * Returns the program running at time on the row with this lineup index, or null. Start is
	 * inclusive and end exclusive.
	 */
	public TvProgram getProgram(int channelIndex, long time) {
		ItvList<TvProgram> channel = getChannelWithIndex(channelIndex);
		if (channel != null) {
			for (TvProgram program : channel) {
				if (program.getStartDateTime() <= time && time < program.getEndDateTime()) {
					return program;
				}
			}
		}
		return null;
	}
}
