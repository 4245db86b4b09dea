package com.google.android.gms.tagmanager.impl;

public final class R {
    private R() {
    }

    public static final class string {
        public static int tagmanager_preview_dialog_button = 2131820987;
        public static int tagmanager_preview_dialog_message = 2131820988;
        public static int tagmanager_preview_dialog_title = 2131820989;

        private string() {
        }
    }
}
