/*
 * Describes a discovered peer as a name, an address string and a socket address, and can travel
 * between components as a Parcelable. It is built directly, from a received WirelessDeviceMessage
 * plus the sender's InetAddress, or from a Parcel. Equality and hashing use only the address
 * string, so a peer seen again with a new name or socket address still counts as the same device.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public final class WirelessDevice implements Parcelable {

	public static final String ACTION_FOUND = "ru.ixdetia.bluetoothwalkietalkie.wireless.FOUND";
	public static final String EXTRA_DEVICE = "ru.ixdetia.bluetoothwalkietalkie.wireless.extra.DEVICE";

	private SocketAddress mSocketAddress;
	private String mAddress;
	private String mName;

	public WirelessDevice(String name, String address, SocketAddress socketAddress) {
		mSocketAddress = socketAddress;
		mAddress = address;
		mName = name;
	}

	private WirelessDevice(Parcel parcel) {
		// Fields are read in the order writeToParcel writes them, so the two methods must change
		// together.
		mSocketAddress = (SocketAddress) parcel.readSerializable();
		mAddress = parcel.readString();
		mName = parcel.readString();
	}

	public WirelessDevice(Message.WirelessDeviceMessage message, InetAddress address) {
		// The host comes from where the message arrived from; the port comes from the message
		// itself.
		mSocketAddress = new InetSocketAddress(address, message.getPort());
		mAddress = message.getAddress();
		mName = message.getName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null address gives 31; otherwise the result is 31 plus the string's hash.
		result = prime * result + ((mAddress == null) ? 0 : mAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof WirelessDevice == false) {
			return false;
		}
		final WirelessDevice other = (WirelessDevice) obj;
		if (mAddress == null) {
			if (other.mAddress != null) {
				return false;
			}
		} else if (!mAddress.equals(other.mAddress)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "WirelessDevice [mSocketAddress=" + mSocketAddress + ", mAddress=" + mAddress + ", mName=" + mName + "]";
	}

	public String getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public SocketAddress getSocketAddress() {
		return mSocketAddress;
	}

	public InetSocketAddress getInetSocketAddress() {
		// Throws ClassCastException if the socket address is some other SocketAddress type.
		return (InetSocketAddress) mSocketAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeSerializable(mSocketAddress);
		parcel.writeString(mAddress);
		parcel.writeString(mName);
	}

	public static final Parcelable.Creator<WirelessDevice> CREATOR = new Parcelable.Creator<WirelessDevice>() {
		public WirelessDevice createFromParcel(Parcel in) {
			return new WirelessDevice(in);
		}

		public WirelessDevice[] newArray(int size) {
			return new WirelessDevice[size];
		}
	};

	/**
	 * Changing the socket address affects neither equals nor hashCode.
	 */
	public void setSocketAddress(SocketAddress socketAddress) {
		mSocketAddress = socketAddress;
	}
}
