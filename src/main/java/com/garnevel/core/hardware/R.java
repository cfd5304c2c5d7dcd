package com.garnevel.core.hardware;

public final class R {
    private R() {}
}
