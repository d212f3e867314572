package com.syratix.rebelracing.icons;

public final class R {
    private R() {}
}
