/*
 * Background service that accepts incoming RFCOMM connections on a fixed service record and queues
 * them for a bound client. onCreate opens the server socket and starts a listen thread. Each
 * accepted socket goes into a shared set, and an ACTION_CALL intent brings up MainActivity; a
 * client then takes a socket through ListenBinder. The set is guarded by synchronizing on itself,
 * because the listen thread and binder callers use it from different threads. The service stops
 * itself when the adapter is missing or off, when the adapter turns off, or when accept fails.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothService extends Service {

	public static final String ACTION_CALL = 
			"ru.ixdetia.bluetoothwalkietalkie.bluetoothservice.CALL";

	/**
	 * Identifies the service record that onCreate registers; connecting peers must use the same
	 * UUID.
	 */
	public static final UUID WALKIE_TALKIE_UUID = UUID.fromString("DA88C250-F149-11E3-A219-04011A425201");
	public static final String WALKIE_TALKIE_NAME = "BLUETOOTHWALKIETALKIE";
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Each early exit runs before the listen thread exists and leaves the server socket null,
		// so onDestroy skips its cleanup.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (null == mBluetoothAdapter) {
			stopSelf();
			return;
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			stopSelf();
			return;
		}

		try {
			// Created before the listen thread starts, since that thread adds to it.
			mBluetoothSocketSet = new HashSet<BluetoothSocket>();
			mBluetoothServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(WALKIE_TALKIE_NAME, WALKIE_TALKIE_UUID);
		}
		
		catch (IOException e) {
			stopSelf();
			return;
		}

		mListenThread = new Thread(new ListenRunnable());
		mListenThread.start();
		
		Log.v("onCreate", "begin");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (null != mBluetoothServerSocket) {
			try {
				// Closing the server socket makes the blocking accept throw, which ends the listen
				// loop so that join can return.
				mBluetoothServerSocket.close();
				mListenThread.join();
				// Connections accepted but not taken by a call are closed too.
				new ListenBinder().closeSocket();
			} catch (IOException | InterruptedException e) {
				// NOP
			}
			
			Log.v("onDestroy", "done");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (null != action) {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// A missing extra defaults to ERROR; that, STATE_OFF and any other non-ON
					// state all stop the service.
					int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (extra) {
						case BluetoothAdapter.STATE_ON:
							break;
						case BluetoothAdapter.ERROR:
						case BluetoothAdapter.STATE_OFF:
						default:
							stopSelf();
							break;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private BluetoothServerSocket mBluetoothServerSocket;
	private BluetoothAdapter mBluetoothAdapter;
	private Thread mListenThread;
	private Set<BluetoothSocket> mBluetoothSocketSet;
	
	private class ListenRunnable implements Runnable {

		@Override
		public void run() {
			// Built once and reused for every connection. NEW_TASK is required to start an
			// activity from a service, and SINGLE_TOP lets an open activity receive the intent
			// instead of a new instance being created.
			Intent intent = new Intent(BluetoothService.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction(ACTION_CALL);
			intent.putExtra("one", 1);
			
			while (true) {
				BluetoothSocket bluetoothSocket = null;
				try {
					// Blocks until a peer connects. Any IOException, including the one caused by
					// closing the server socket in onDestroy, ends the loop and stops the service.
					bluetoothSocket = mBluetoothServerSocket.accept();
					
					synchronized (mBluetoothSocketSet) {
						mBluetoothSocketSet.add(bluetoothSocket);
					}

					startActivity(intent);
				} catch (IOException e) {
					stopSelf();
					break;
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ListenBinder();
	}
	
	public class ListenBinder extends Binder {
		
		/**
		 * Removes and returns one queued socket, chosen in HashSet iteration order. The finally
		 * block then closes and clears the rest, so other pending connections are discarded.
		 * Returns null when nothing is queued.
		 */
		public BluetoothSocket getSocket() {
			try {
				synchronized (mBluetoothSocketSet) {
					if (!mBluetoothSocketSet.isEmpty()) {
						
						Iterator<BluetoothSocket> iterator = mBluetoothSocketSet.iterator();

						BluetoothSocket bluetoothSocket = iterator.next();
						
						iterator.remove();
						
						return bluetoothSocket;
					}
				}
			} finally {
				closeSocket();
			}
			return null;
		}

		/**
		 * Close errors are ignored, so one failing socket does not keep the others open.
		 */
		public void closeSocket() {
			synchronized (mBluetoothSocketSet) {
				for (BluetoothSocket socket : mBluetoothSocketSet) {
					try {
						socket.close();
					} catch (IOException e) {
						// NOP
					}
				}

				mBluetoothSocketSet.clear();
			}
		}
		
		/**
		 * These adapter calls fall back to neutral values when the adapter is null: no discovery,
		 * SCAN_MODE_NONE, false and null.
		 */
		public void startDiscovery() {
			if (null != mBluetoothAdapter) {
				mBluetoothAdapter.startDiscovery();
			}
		}
		
		public int getScanMode() {
			return (null == mBluetoothAdapter ? 
					BluetoothAdapter.SCAN_MODE_NONE : mBluetoothAdapter.getScanMode());
		}
		
		public boolean isDiscovering() {
			return (null == mBluetoothAdapter ? 
					false : mBluetoothAdapter.isDiscovering());
		}
		
		public Set<BluetoothDevice> getBondedDevices() {
			return null == mBluetoothAdapter ?
					null : mBluetoothAdapter.getBondedDevices();
		}

	}
	
}
