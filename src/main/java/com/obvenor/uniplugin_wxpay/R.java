package com.obvenor.uniplugin_wxpay;

public final class R {

    private R() {}

}
