/*
 * Wraps either a platform Bluetooth device or a WirelessDevice behind one type. mType records
 * which constructor was used, and the other device field is left null. Each getter switches on
 * mType and delegates to the wrapped device, so callers get an address, name and bond state
 * without branching on the kind themselves. Equality and hashing combine the type and both device
 * fields, so wrappers of equal devices compare equal and can serve as set or map keys.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.UUID;

public final class AnyDevice {
	
	/**
	 * The app's own bond states, so wireless devices can report one too; getBondState maps the
	 * Bluetooth integer states onto these.
	 */
	public enum Bond { BOND_BONDED, BOND_BONDING, BOND_NONE };
	public enum Type { TYPE_BLUETOOTH, TYPE_WIRELESS };
	/**
	 * Fixed at construction; selects which device field the constructor set and which branch every
	 * getter takes.
	 */
	private final Type mType;
	
	private final BluetoothDevice mBluetoothDevice;
	private final WirelessDevice mWirelessDevice;
	
	public AnyDevice(BluetoothDevice device) {
		mType = Type.TYPE_BLUETOOTH;
		mBluetoothDevice = device;
		mWirelessDevice = null;
	}
	
	public AnyDevice(WirelessDevice device) {
		mType = Type.TYPE_WIRELESS;
		mWirelessDevice = device;
		mBluetoothDevice = null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result
				+ ((mBluetoothDevice == null) ? 0 : mBluetoothDevice.hashCode());
		result = prime
				* result
				+ ((mWirelessDevice == null) ? 0 : mWirelessDevice.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AnyDevice))
			return false;
		AnyDevice other = (AnyDevice) obj;
		// Types are compared first, so a Bluetooth wrapper and a wireless wrapper never compare
		// equal, even when both device fields are null.
		if (mType != other.mType)
			return false;
		if (mBluetoothDevice == null) {
			if (other.mBluetoothDevice != null)
				return false;
		} else if (!mBluetoothDevice.equals(other.mBluetoothDevice))
			return false;
		if (mWirelessDevice == null) {
			if (other.mWirelessDevice != null)
				return false;
		} else if (!mWirelessDevice.equals(other.mWirelessDevice))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AnyDevice [");
		
		if (null != mWirelessDevice) {
			builder.append("mWirelessDevice=");
			builder.append(mWirelessDevice);
			builder.append(", ");
		} 
		
		if (null != mBluetoothDevice) {
			builder.append("mBluetoothDevice=");
			builder.append(mBluetoothDevice);
			builder.append(", ");
		}
		
		if (null != mType) {
			builder.append("mType=");
			builder.append(mType);
		}
		
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Expects a Bluetooth wrapper; returns an unconnected RFCOMM socket aimed at the service
	 * record with the given UUID on the wrapped device.
	 */
	public BluetoothSocket createSocket(UUID uuid) throws IOException {
		return mBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
	}

	/**
	 * Expects a wireless wrapper; pairs the wrapped remote device with the given local one in a
	 * new WirelessSocket.
	 */
	public WirelessSocket createSocket(WirelessDevice local) throws IOException {
		return new WirelessSocket(mWirelessDevice, local);
	}
	
	public String getAddress() {
		
		String address = null;
		switch (mType) {
			case TYPE_BLUETOOTH: {
				address = mBluetoothDevice.getAddress();
				break;
			}
			
			case TYPE_WIRELESS: {
				address = mWirelessDevice.getAddress();
				address += mWirelessDevice.getInetSocketAddress().getAddress().toString().replace('/', '@');
				break;
			}
			
			default:
				break;
		}
		
		return address;
	}
	
	public Bond getBondState() {

		switch (mType) {
			case TYPE_BLUETOOTH: {
				// Maps the platform's integer bond constants onto Bond one to one.
				switch (mBluetoothDevice.getBondState()) {
					case BluetoothDevice.BOND_BONDED: {
						return Bond.BOND_BONDED;
					}
				
					case BluetoothDevice.BOND_BONDING: {
						return Bond.BOND_BONDING;
					}
				
					case BluetoothDevice.BOND_NONE: {
						return Bond.BOND_NONE;
					}
					
					default:
					{
						if (null == mWirelessDevice.getSocketAddress()) {
							return Bond.BOND_NONE;
						}
										
						return Bond.BOND_BONDED;
					}
				}
			}
		
			// A wireless device counts as bonded once it has a socket address, which is set
			// through setSocketAddress.
			case TYPE_WIRELESS: {
				if (null == mWirelessDevice.getSocketAddress()) {
					return Bond.BOND_NONE;
				}

				return  Bond.BOND_BONDED;
			}
			
			default:
				break;
		}
		
		return Bond.BOND_NONE;
	}
	
	public String getName() {
		String name = null;
		
		switch (mType) {
			case TYPE_BLUETOOTH: {
				name = mBluetoothDevice.getName();
				break;
			}
			
			case TYPE_WIRELESS: {
				name = mWirelessDevice.getName();
				break;
			}
			
			default:
				break;
		}
		
		return name;
	}
	
	public Type getType() {
		return mType;
	}

	/**
	 * Has no effect on Bluetooth wrappers; on a wireless one, it changes what getBondState
	 * reports.
	 */
	public void setSocketAddress(SocketAddress socketAddress) {
		if (null != mWirelessDevice) {
			mWirelessDevice.setSocketAddress(socketAddress);
		}
	}

}
