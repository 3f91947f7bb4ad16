/*
 * Pairs one grid image's Uri with its absolute file path. Both start as null and are set
 * separately, so nothing keeps the two in step.
 */
package com.almebex.app.lib.model;

import android.net.Uri;

public class ReviewImageGridModel {


    private Uri mImageURi;
    private String absoluteFilePath;

    public Uri getImageURi() {
        return mImageURi;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    public void setImageURi(Uri mImageURi) {
        this.mImageURi = mImageURi;
    }

}
