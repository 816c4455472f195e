// Stand-in, for compiling only, for the platform's hidden interface of the same name. At run time
// the platform's own class is loaded; it may lack these methods, which CallReceiver then catches.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void silenceRinger();
}
