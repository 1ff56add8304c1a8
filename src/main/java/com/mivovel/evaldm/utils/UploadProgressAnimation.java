/*
 * Animates a progress bar from one value to another: on each animation frame the bar's progress is
 * set linearly between the start and end values by the interpolated time.
 */
package com.mivovel.evaldm.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class UploadProgressAnimation extends Animation {

    private float mTo, mFrom;
    private ProgressBar mProgressUpload;

    public UploadProgressAnimation(ProgressBar progressUpload, float from, float to) {
        this.mProgressUpload = progressUpload;
        this.mFrom = from;
        this.mTo = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // With from 20, to 80 and interpolated time 0.5, progress becomes 50; the int cast drops
        // any fraction.
        float value = mFrom + (mTo - mFrom) * interpolatedTime;
        mProgressUpload.setProgress((int) value);
    }
}
