/*
 * Marker IOException subtype with no extra state, so it can be caught separately.
 */
package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;

class CallIOException extends IOException {
	private static final long serialVersionUID = -6162774096752034146L;
}
