package com.wellenor.updater.manifest;

public final class R {
    private R() {}
}
