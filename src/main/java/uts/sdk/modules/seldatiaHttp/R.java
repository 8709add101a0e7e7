package uts.sdk.modules.seldatiaHttp;

public final class R {

    private R() {
    }
}
