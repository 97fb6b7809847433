// Stands in for Google Play services (com.google.android.gms.tasks), which this machine lacks.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
