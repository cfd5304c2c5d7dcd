package com.garnevel.core.i18n;

public final class R {
    private R() {}
}
