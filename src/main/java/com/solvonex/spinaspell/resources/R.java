package com.solvonex.spinaspell.resources;

public final class R {
    public static final class drawable {
        public static final int notification_icon = 0x7f0700d5;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001b;
        public static final int default_notification_channel_id = 0x7f0f004f;

        private string() {
        }
    }

    private R() {
    }
}
