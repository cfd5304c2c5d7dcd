package com.garnevel.core.litemap;

public final class R {

    private R() {}
}
