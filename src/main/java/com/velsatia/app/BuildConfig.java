package com.velsatia.app;

public final class BuildConfig {
}
