/*
 * Chooses which content section the dialog fragment shows, and its theme.
 */
package com.talvifen.library.ui.dialog;

public enum DialogStyle {
    ALERT, PROGRESS, SELECT, LIST, CUSTOM
}
