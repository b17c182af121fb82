package com.beldelor.butils;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int skipText = 2131362103;
        public static final int subtitlesText = 2131362120;
        public static final int videoView = 2131362451;

        private id() {
        }
    }

    public static final class layout {
        public static final int full_screen_video_layout = 2131558455;
        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131886163;

        private string() {
        }
    }
}
