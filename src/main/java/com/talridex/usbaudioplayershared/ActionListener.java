/*
 * Single no-argument callback that other classes invoke to signal an action.
 */
package com.talridex.usbaudioplayershared;

public interface ActionListener {

    void onAction();

}
