package com.evmelia.notifications;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int notification_default_avatar = 0x7f0701a3;
    }

    public static final class string {
        private string() {}
        public static int notification_action_mark_as_read = 0x7f100101;
        public static int notification_action_mute          = 0x7f100102;
        public static int notification_action_reply         = 0x7f100103;
    }
}
