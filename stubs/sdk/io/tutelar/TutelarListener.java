/*
 * Stand-in for the Tutelar device-fingerprint SDK, which no registry here serves: the callback
 * that receives the device details.
 */
package io.tutelar;

import androidx.annotation.NonNull;

public interface TutelarListener {
    void onSuccess(@NonNull String deviceDetails);

    void onFailure(@NonNull String message);
}
