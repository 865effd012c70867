/*
 * Runs the codec benchmark thread to its end and checks its reports: one per frame length from
 * 1000 down to 200 in steps of 100, then a last report of zero length and zero rate.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The codec benchmark, on the libraries that the app loads. */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {
	@Test
	public void benchmarkReportsEachLengthThenStops() throws Exception {
		final Phone phone = new Phone();
		try {
			final List<float[]> results = new CopyOnWriteArrayList<>();
			// The listener records each report and returns false, since the && false makes every
			// call's result false whatever add returns.
			final ThreadBenchmark benchmark = new ThreadBenchmark((length, fps) -> results.add(new float[] { length, fps }) && false);
			benchmark.start();
			benchmark.join(60000);
			assertFalse(benchmark.isAlive());
			assertEquals(10, results.size());
			for (int i = 0; i < 9; ++i) {
				assertEquals(1000 - 100 * i, results.get(i)[0], 0);
				assertTrue(results.get(i)[1] > 0 && Float.isFinite(results.get(i)[1]));
			}
			assertEquals(0, results.get(9)[0], 0);
			assertEquals(0, results.get(9)[1], 0);
		} finally {
			phone.close();
		}
	}
}
