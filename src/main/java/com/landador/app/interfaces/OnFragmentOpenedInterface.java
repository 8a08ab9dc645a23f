/*
 * Callback pair, onShow and onHide, for matching show and hide events.
 */
package com.landador.app.interfaces;

public interface OnFragmentOpenedInterface {
    void onShow();

    void onHide();
}
