// Stand-in for ExoMedia (com.devbrackets.android:exomedia) OnPreparedListener.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
