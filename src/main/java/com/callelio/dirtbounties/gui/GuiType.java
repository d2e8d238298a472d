/*
 * Lists the screens a GuiHolder can mark, including three admin views.
 */
package com.callelio.dirtbounties.gui;

public enum GuiType {
    MAIN,
    TOP,
    DETAIL,
    CONFIRM,
    ADMIN_MAIN,
    ADMIN_HISTORY,
    ADMIN_SUSPICIOUS
}
