package com.melleria.sdk.overseaui.base;

/**
 * A dialog on DialogStack: shown when pushed, hidden while another is above it, displayed again
 * when that one is popped, dismissed when popped itself.
 */
public interface IDialog {

    void show();

    void hide();

    void display();

    void dismiss();
}
