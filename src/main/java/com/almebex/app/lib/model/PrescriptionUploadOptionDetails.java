/*
 * A mutable holder for one prescription-upload choice: the option's id, heading and description
 * text, plus the file picked for it (a Uri, a display name, a preview path) and a flag for whether
 * that file is an image. Every field is package-private and starts as null or false. Each getter
 * and setter reads or writes exactly one field, with no checks. Code in the same package can also
 * set the fields directly without the setters.
 */
package com.almebex.app.lib.model;

import android.net.Uri;

public class PrescriptionUploadOptionDetails  {

    /**
     * The boolean getter and setter for this field are named isImage() and setImage().
     */
    boolean isImage;

    Uri selectedFileURI;
    String selectedFileName;


    public boolean isImage() {
        return isImage;
    }

    public void setImage(boolean image) {
        isImage = image;
    }


    public String getOptionDescText() {
        return optionDescText;
    }

    public void setOptionDescText(String optionDescText) {
        this.optionDescText = optionDescText;
    }

    String optionDescText;

    public Uri getSelectedFileURI() {
        return selectedFileURI;
    }

    public void setSelectedFileURI(Uri selectedFileURI) {
        this.selectedFileURI = selectedFileURI;
    }

    String optionID;
    String optionHeadingText;
    String previewPath;

    public String getOptionID() {
        return optionID;
    }

    public void setOptionID(String optionID) {
        this.optionID = optionID;
    }

    public String getOptionHeadingText() {
        return optionHeadingText;
    }

    public void setOptionHeadingText(String optionHeadingText) {
        this.optionHeadingText = optionHeadingText;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getSelectedFileName() {
        return selectedFileName;
    }

    public void setSelectedFileName(String selectedFileName) {
        this.selectedFileName = selectedFileName;
    }

}
