// Stands in for Google Play services (com.google.android.gms.tasks), which this machine lacks.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
