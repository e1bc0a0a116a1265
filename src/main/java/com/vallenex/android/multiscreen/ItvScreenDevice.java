/*
 * Describes one external screen, reached either by network address or by a device id string.
 * setIdentifier also picks the message format: an InetAddress selects pipe messages and a String
 * selects JSON, and setMessageFactory can override that choice afterwards. Message factory and
 * communicator are held as classes and reached through reflection on their static methods.
 * Equality and hashing rest on getIdentifier, so an identifier must be set before comparing or
 * hashing a device. A communicator must be set before isLocal or equals is called.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.messagefactory.AbsMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public abstract class ItvScreenDevice {

	public enum ItvScreenCapability {
		PUSH, PULL, REMOTE, TRANSCODING
	};
	
	public enum MessageCommand {
		HELLO, DISCOVER, REMOTE_KEY, PUSH, PULL, STOP, ACK;
	}
	
	/**
	 * Class whose static newXxxMessage methods build the command strings; each create method needs
	 * it to be non-null.
	 */
	private Class<? extends AbsMessageFactory> mMessageFactory;
	
	/**
	 * Class whose static no-argument getInstance supplies the communicator. isLocal compares it
	 * with LocalMseCommunicator.
	 */
	private Class<? extends AbsMseCommunicator> mCommunicator;
	private String mDeviceId, mName;
	private InetAddress mAddress;
	
	/**
	 * Identifiers of any other type are ignored. A later call with the other kind keeps the
	 * earlier value, so a device can hold both an address and an id.
	 */
	public void setIdentifier(Object identifier) {
		if(identifier instanceof InetAddress) {
			mAddress = (InetAddress)identifier;
			mMessageFactory = PipeMessageFactory.class;
		} else if (identifier instanceof String) {
			mDeviceId = (String)identifier;
			mMessageFactory = JSONMessageFactory.class;
		}
	}
	
	public void setMessageFactory(Class<? extends AbsMessageFactory> factory) {
		mMessageFactory = factory;
	}
	
	public void setCommunicator(Class<? extends AbsMseCommunicator> communicator) {
		mCommunicator = communicator;
	}
	
	public boolean isLocal() {
		// Throws NullPointerException until setCommunicator has been called.
		return mCommunicator.equals(LocalMseCommunicator.class);
	}
	
	public Class<? extends AbsMseCommunicator> getCommunicatorClass() {
		return mCommunicator;  
	}
	
	public AbsMseCommunicator getCommunicator() throws InstantiationException {
		AbsMseCommunicator communicator = null;
		try {
			// getDeclaredMethod finds only methods declared on that exact class, not inherited
			// ones. Invoking with a null receiver works only for a static method.
			Method method = mCommunicator.getDeclaredMethod("getInstance", (Class<?>[])null);
			communicator = (AbsMseCommunicator) method.invoke(null, (Object[])null);
		} catch (NoSuchMethodException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (IllegalArgumentException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (IllegalAccessException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		} catch (InvocationTargetException e) {
			ItvLog.w(getType().name(), "Failed to obtain communicator", e);
		}
		
		
		// Each reflection failure above is only logged and leaves communicator null. Both those
		// failures and a null getInstance result end up as this exception.
		if(communicator == null)
			throw new InstantiationException("Communicator returned null, maybe not instantiated");
		return communicator;
	}
	
	public void setAddress(InetAddress address) {
		// A null address is ignored, so an address set earlier, for example by setIdentifier, is
		// kept.
		if (address != null) mAddress = address;
	}
	
	public InetAddress getAddress() {
		return mAddress;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	// device id for JSON messaging, address for piped messaging
	public Object getIdentifier() {
		// When both are set the device id wins, in line with supportsJSON. With neither set, this
		// returns null.
		return mDeviceId != null ? mDeviceId : mAddress;
	}
	
	public String createPushCommand(String mediaUrl, Integer inPoint, Integer streamId, String contentInfo) {
		String command = null;
		
		try {
			// The lookup needs the exact parameter types. A factory method declared with int
			// instead of Integer is not found, and the method then logs and returns null, as every
			// create method here does on failure.
			Method method = mMessageFactory.getDeclaredMethod("newPushMessage", String.class, Integer.class, Integer.class, String.class);
			command = (String)method.invoke(null, mediaUrl, inPoint, streamId, contentInfo);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(), e.toString());
		}
		return command;
	}
	
	public String createPullCommand(Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newPullMessage", Integer.class);
			command = (String)method.invoke(null, streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(),e.toString());
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking pull messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public String createStopCommand(Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newStopMessage", Integer.class);
			command = (String)method.invoke(null,streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking stop messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public String createRemoteKeyCommand(ItvScreenRemoteKey keyCode, Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newRemoteKeyMessage", ItvScreenRemoteKey.class, Integer.class);
			command = (String)method.invoke(null, keyCode, streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public String createNotificationMessage(Integer playerStatus, Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newNotificationMessage",Integer.class, Integer.class);
			command = (String)method.invoke(null, playerStatus, streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking notification messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public String createTranscodeCommand(String url, ExternalSourceType contentSource, Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newTranscodeMessage", String.class, ExternalSourceType.class, Integer.class);
			command = (String)method.invoke(null, url, contentSource, streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking transcode messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public String createContentAvailableMessage(String url, Integer streamId) {
		String command = null;
		
		try {
			Method method = mMessageFactory.getDeclaredMethod("newContentAvailableCommand", String.class, Integer.class);
			command = (String)method.invoke(null, url, streamId);
		} catch (NoSuchMethodException e) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking content available messaging");
		} catch (IllegalArgumentException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(getType().name(),e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.e(getType().name(),e.toString());
		}
		return command;
	}
	
	public abstract ItvScreenType getType();
	public abstract Capability[] getCapabilities();
	public abstract int getIconRes();
	public abstract int getHighlightedIconRes();
	public abstract int getActionBarIconRes();
	public abstract int getPullIconRes();
	public abstract int getPushIconRes();
	
	public Capability getCapability(ItvScreenCapability name) {
		return null;
	}
	
	public void addCapability(Capability capability) {
		
	}
	
	public boolean updateCapability(Capability capability) {
		return false;
	}
	
	/**
	 * Returns true at the first capability whose name() equals the requested value.
	 * getCapabilities must not return null.
	 */
	public boolean hasCapability(ItvScreenCapability capability) {
		for(Capability cap : getCapabilities()) {
			if(cap.name().equals(capability))
				return true;
		}
		return false;
	}
	
	/**
	 * With no arguments the inner loop never runs, so the result is false.
	 */
	public boolean hasAnyCapability(ItvScreenCapability ... capability) {
		for(Capability cap : getCapabilities()) {
			for(int j = 0; j < capability.length; j++) {
				if(cap.name().equals(capability[j]))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * With no arguments the result is true. Otherwise each requested value needs some capability
	 * whose name() it equals.
	 */
	public boolean hasEveryCapability(ItvScreenCapability ... capability) {
		Capability [] caps = getCapabilities();
		for(int i = 0; i < capability.length; i++) {
			boolean missing = true;
			for(int j = 0; j < caps.length; j++) {
				if(capability[i].equals(caps[j].name())) {
					missing = false;
				}
			}
			if(missing)
				return false;
		}
		return true;
	}
	
	public boolean supportsJSON() {
		return mDeviceId != null;
	}
	
	@Override
	public boolean equals(Object o) {
		// The same identifier reached through a different communicator, or with different JSON
		// support, makes two unequal devices.
		return  (o instanceof ItvScreenDevice) ?(
				this.getIdentifier().equals(((ItvScreenDevice) o).getIdentifier()) &&
				this.isLocal() == ((ItvScreenDevice) o).isLocal() &&
				this.supportsJSON() == ((ItvScreenDevice) o).supportsJSON()) : false;
	}
	
	@Override
	public String toString() {
		return getType().name()+" : "+mName+" / "+mAddress+" / "+mDeviceId;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, since equal devices always share an identifier.
		return getIdentifier().hashCode();
	}
	
	public boolean isPreferedOver(ItvScreenDevice device) {
		// Example: for two devices with the same address, this one local and the other not, the
		// result is true. When both have the same locality, it is true only if this one has a
		// device id and the other does not.
		return matches(device) && ((isLocal() && !device.isLocal()) || (supportsJSON() && !device.supportsJSON()));
	}

	public boolean matches(ItvScreenDevice other) {
		// Unlike equals, ignores communicator and JSON support. A shared non-null address is tried
		// first, then a shared non-null device id.
		if(mAddress != null && other.mAddress != null && mAddress.equals(other.mAddress)) {
			ItvLog.d(getType().name(), "Matching address found");
		} else if(mDeviceId != null && other.mDeviceId != null && mDeviceId.equals(other.mDeviceId)) {
			ItvLog.d(getType().name(), "Matching deviceId found");
		} else {
			return false;
		}
		return true;
	}
	
}
