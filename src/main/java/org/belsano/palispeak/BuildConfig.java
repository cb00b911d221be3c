package org.belsano.palispeak;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
