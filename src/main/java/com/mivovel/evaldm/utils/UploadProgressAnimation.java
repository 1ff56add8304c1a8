package com.mivovel.evaldm.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class UploadProgressAnimation extends Animation {

    private float mMin, mMax;
    private ProgressBar mProgressUpload;

    public UploadProgressAnimation(ProgressBar progressUpload, float max, float min) {
        this.mProgressUpload = progressUpload;
        this.mMax = max;
        this.mMin = min;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        float value = mMax + (mMin - mMax) * interpolatedTime;
        mProgressUpload.setProgress((int) value);
    }
}
