/*
 * Pairs one device, starts the app in a Phone, waits for the main list to fill, then prints the
 * headline, each row's name and address, and the resource names of the buttons on screen. It then
 * draws the decor view into a PNG under target. The Phone is closed in the finally block even if a
 * step throws.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches it in its host, prints what the screen shows and saves the
 * window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.pair("00:11:22:33:44:55", "Peer");
		final Phone phone = new Phone();
		final MainActivity activity = phone.activity;
		try {
			final ListView list = activity.findViewById(R.id.mainListView);
			// Rows are read only once the list has at least one child, so the loop below prints
			// them.
			phone.await(() -> list.getChildCount() > 0);
			System.out.println("headline: " + ((TextView) activity.findViewById(R.id.headTextView)).getText());
			for (int i = 0; i < list.getChildCount(); ++i) {
				final View row = list.getChildAt(i);
				System.out.println("row: " + ((TextView) row.findViewById(R.id.deviceName)).getText() + " " + ((TextView) row.findViewById(R.id.deviceAddress)).getText());
			}
			final int[] buttons = { R.id.buttonScan, R.id.buttonOpen, R.id.buttonCamera, R.id.buttonLoud, R.id.buttonMute, R.id.buttonAccept, R.id.buttonDecline };
			for (int id : buttons) {
				final View button = activity.findViewById(id);
				// isShown also checks the ancestors, so a button inside a hidden container is left
				// out.
				if (button.isShown()) {
					System.out.println("button: " + activity.getResources().getResourceEntryName(id));
				}
			}
			final View window = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, four bytes per pixel; a zero width
			// or height makes createBitmap throw.
			final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (OutputStream png = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("window: target/start.png");
		} finally {
			phone.close();
		}
	}
}
