package ru.ixdetia.bluetoothwalkietalkie;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
