package com.welrivex;

public final class R {

    public static final class string {
        public static final int app_name = 2131886163;
        private string() {}
    }
    private R() {}
}
