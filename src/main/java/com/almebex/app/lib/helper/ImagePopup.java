/*
 * Shows an image in a centered, focusable PopupWindow over a dimmed activity. One of the
 * initiatePopup methods must run first. Each inflates the popup_image layout through the
 * constructor's context into layout_2, paints it with the stored background color, and loads an
 * image into imageView, either directly from a Drawable or through Picasso or Glide. viewPopup
 * then sizes and shows the window from the fields set beforehand and wires the close button. When
 * a popup link is set, it also turns a tap on the image into an in-app screen chosen from the
 * link's first path segment.
 */
package com.almebex.app.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.WebViewActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ImagePopup extends ImageView {

    /**
     * Any non-zero value is passed to PopupWindow as a pixel height. At 0, viewPopup uses 60% of
     * the display height instead.
     */
    private int windowHeight = 0; // "auto"
    /**
     * Any non-zero value is passed as a pixel width. At 0, viewPopup uses 80% of the display width
     * instead.
     */
    private int windowWidth = 0; // "auto"
    /**
     * When true, viewPopup ignores windowWidth and windowHeight and sizes the window to the whole
     * display.
     */
    private boolean fullScreen;
    /**
     * Both constructors set context, and every initiatePopup method inflates through it.
     */
    private Context context, mContext;
    /**
     * Only the initiatePopup methods read this color. Changing it after one of them has run does
     * not recolor the layout already inflated.
     */
    private int backgroundColor = Color.parseColor("#FFFFFF");
    /**
     * This prefix is stripped from popupLink before routing, and it is passed on to
     * WebViewActivity for pages links.
     */
    private String webUrl = "";
    private boolean imageOnClickClose;
    private boolean hideCloseIcon;
    /**
     * While empty, the image gets no click handler. Otherwise viewPopup routes a tap by this
     * link's path.
     */
    private String popupLink = "";
    /**
     * The image view inside layout_2. The initiatePopup methods fill it, and viewPopup attaches
     * the link click handler to it.
     */
    private ImageView imageView;

    /**
     * Root of the inflated popup layout. It is null until an initiatePopup method has inflated it,
     * and viewPopup and setLayoutOnTouchListener both dereference it.
     */
    View layout_2;

    /**
     * Window made by the latest viewPopup call. Both click handlers dismiss this same window.
     */
    private PopupWindow popupWindow;

    /**
     * mContext still has to be set through setmContext before the popup link is tapped.
     */
    public ImagePopup(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The constructor used for an instance made from XML.
     */
    public ImagePopup(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }
    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Overrides View.setBackgroundColor so the color is stored for the popup layout rather than
     * painting this view itself.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setImageOnClickClose(boolean imageOnClickClose) {
        this.imageOnClickClose = imageOnClickClose;
    }
    public boolean isImageOnClickClose() {
        return imageOnClickClose;
    }

    public boolean isHideCloseIcon() {
        return hideCloseIcon;
    }

    public void setHideCloseIcon(boolean hideCloseIcon) {
        this.hideCloseIcon = hideCloseIcon;
    }

    public void setPopupLink(String popupLink) {
        this.popupLink = popupLink;
    }
    public String getPopupLink(){
        return this.popupLink;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Shows a ready Drawable without a loader library. Any exception is printed and swallowed, so
     * a later viewPopup may find layout_2 unset.
     */
    public void initiatePopup(Drawable drawable){
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            layout_2 = inflater.inflate(R.layout.popup_image,
                    (ViewGroup) findViewById(R.id.popup));
            // The color is copied at this moment, so setBackgroundColor has to be called before
            // this method to take effect.
            layout_2.setBackgroundColor(getBackgroundColor());
            imageView = (ImageView) layout_2.findViewById(R.id.imageView);
            imageView.setImageDrawable(drawable);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Uses the same layout setup, with Picasso loading the string path. Picasso fills the view
     * asynchronously, so the image can appear after the popup is already shown. Errors are printed
     * and logged with their message.
     */
    public void initiatePopupWithPicasso(String path){
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            layout_2 = inflater.inflate(R.layout.popup_image,
                    (ViewGroup) findViewById(R.id.popup));
            layout_2.setBackgroundColor(getBackgroundColor());
            imageView = (ImageView) layout_2.findViewById(R.id.imageView);
            Picasso.get().load(path).into(imageView);
        }catch (Exception e){e.printStackTrace();Log.e("ImagePopup ",e.getMessage());}
    }

    /**
     * Uri overload of the Picasso loader, following the same flow.
     */
    public void initiatePopupWithPicasso(Uri path){
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            layout_2 = inflater.inflate(R.layout.popup_image,
                    (ViewGroup) findViewById(R.id.popup));
            layout_2.setBackgroundColor(getBackgroundColor());
            imageView = (ImageView) layout_2.findViewById(R.id.imageView);
            Picasso.get().load(path).into(imageView);
        }catch (Exception e){e.printStackTrace();Log.e("ImagePopup ",e.getMessage());}
    }

    /**
     * File overload, in which Picasso reads the image from a local file.
     */
    public void initiatePopupWithPicasso(File file){
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            layout_2 = inflater.inflate(R.layout.popup_image,
                    (ViewGroup) findViewById(R.id.popup));
            layout_2.setBackgroundColor(getBackgroundColor());
            imageView = (ImageView) layout_2.findViewById(R.id.imageView);
            Picasso.get().load(file).into(imageView);
        }catch (Exception e){e.printStackTrace();Log.e("ImagePopup ",e.getMessage());}
    }

    /**
     * Glide variant for a string path, with the load bound to the constructor's context.
     */
    public void initiatePopupWithGlide(String path){
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            layout_2 = inflater.inflate(R.layout.popup_image,
                    (ViewGroup) findViewById(R.id.popup));
            layout_2.setBackgroundColor(getBackgroundColor());
            imageView = (ImageView) layout_2.findViewById(R.id.imageView);
            Glide.with(context).load(path).into(imageView);
        }catch (Exception e){e.printStackTrace();Log.e("ImagePopup ",e.getMessage());}
    }

    /**
     * Needs layout_2 from an earlier initiatePopup call. Without one, this throws
     * NullPointerException.
     */
    public void setLayoutOnTouchListener(OnTouchListener onTouchListener){
        layout_2.setOnTouchListener(onTouchListener);
    }

    /**
     * Must follow an initiatePopup call. getContext() has to be an Activity, because it is cast to
     * one to read the display size in pixels.
     */
    public void viewPopup(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Traced for a 1080x1920 display: full screen gives 1080x1920. Both sizes at 0 give
        // 864x1152, which is 80% and 60%. windowWidth 500 with windowHeight 0 gives 500x1152. The
        // true argument makes the window focusable.
        if(isFullScreen()) {
            popupWindow = new PopupWindow(layout_2, width, height, true);
        } else if(this.windowHeight == 0 && this.windowWidth == 0) {
            popupWindow = new PopupWindow(layout_2, (int)(width*.8), (int)(height*.6), true);
        } else {
            // A dimension left at 0 takes its auto size.
            popupWindow = new PopupWindow(layout_2, this.windowWidth == 0 ? (int)(width*.8) : this.windowWidth,
                    this.windowHeight == 0 ? (int)(height*.6) : this.windowHeight, true);
        }

        // Display the popup in the center
        popupWindow.showAtLocation(layout_2, Gravity.CENTER, 0, 0);

        // Hiding the close button leaves its listener attached. That listener dismisses the window
        // created just above.
        CircleImageView closeBtn = (CircleImageView) layout_2.findViewById(R.id.closeBtn);

        if (isHideCloseIcon()) {
            closeBtn.setVisibility(GONE);
        }

        closeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Dismiss the popup window
                popupWindow.dismiss();
            }
        });

        // getPopupLink() must not be null here: both this log call and isEmpty() throw on null. It
        // is "" unless setPopupLink set one.
        Log.d("ImagePopup",getPopupLink());

        // Only a non-empty link gives the image a click handler. Without one, taps on the image do
        // nothing.
        if(!getPopupLink().isEmpty()){
            imageView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Suppose webUrl is a site root and the link is that root followed by
                    // products/42/red-shirt. Then url becomes products/42/red-shirt, path is
                    // [products, 42, red-shirt], and "42" is sent as pageSlug.
                    String url = getPopupLink().replace(getWebUrl(),"");
                    Log.d("ImagePopup",url);
                    String path[] = url.split("/");
                    Intent intent = null;

                    // Activity classes are found by name under this package, so each must exist as
                    // <package>.activity.<Name>. If the package name contains the checked prefix,
                    // ".app" is removed first.
                    String packageName = getmContext().getPackageName();

                    if(packageName.contains("com.njrefresh")) {
                        // Activities of this app live in the package without ".app"
                        packageName = packageName.replace(".app","");
                    }

                    try {
                        Class activityClass;

                        // path[0] picks the target. products and categories open the detail or
                        // list screen, customers/register opens LoginActivity, and pages opens
                        // WebViewActivity. For tags, blog, any other segment, or a class that
                        // cannot be loaded, intent stays null and the tap only dismisses the
                        // popup.
                        switch (path[0]){
                            case "products": // products/<id>/<slug>
                                activityClass = Class.forName(packageName+".activity.ProductDetailsActivity");
                                intent = new Intent(mContext, activityClass);
                                intent.putExtra("pageSlug",path[1]);
                                break;
                            case "categories": // categories/<id>/<slug>
                                activityClass = Class.forName(packageName+".activity.ProductListActivity");
                                intent = new Intent(mContext, activityClass);
                                intent.putExtra("pageSlug",path[1]);
                                break;
                            case "pages": // pages/<id>/<slug>
                                intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("pageSlug",path[1]);
                                intent.putExtra("webUrl",getWebUrl());
                                break;
                            case "tags":
                            case "blog":
                                break;
                            case "customers": // customers/register/<id>
                                if(path[1].equalsIgnoreCase("register")){
                                    activityClass = Class.forName(packageName+".activity.LoginActivity");
                                    intent = new Intent(mContext, activityClass);
                                }
                                break;
                        }
                    }catch (Exception e){e.printStackTrace();}

                    // The transition override casts mContext to Activity. The popup is dismissed
                    // below whether or not a screen was started.
                    if(intent!=null) {
                        getmContext().startActivity(intent);
                        ((Activity)getmContext()).overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                    }
                    // Dismiss the popup window
                    popupWindow.dismiss();
                }
            });
        }

        // Runs after showAtLocation, because dimBehind changes the layout params of the window
        // that already holds the content view.
        dimBehind(popupWindow);
    }


    /**
     * Dims the activity behind a shown PopupWindow by finding the popup's window root, walking up
     * from the content view. On API 23 and later it goes one parent level higher, and one more
     * when the popup has a background. Any failure is printed, and the popup simply stays
     * undimmed.
     */
    public static void dimBehind(PopupWindow popupWindow) {
        try {
            View container;
            if (popupWindow.getBackground() == null) {
                if (Build.VERSION.SDK_INT >= 23)
                    container = (View) popupWindow.getContentView().getParent();
                else
                    container = popupWindow.getContentView();
            } else {
                if (Build.VERSION.SDK_INT >= 23)
                    container = (View) popupWindow.getContentView().getParent().getParent();
                else
                    container = (View) popupWindow.getContentView().getParent();
            }
            Context context = popupWindow.getContentView().getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            // FLAG_DIM_BEHIND is added to the window's existing flags.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Half dimming, on a scale where 0 leaves the activity unchanged and 1 makes it fully
            // dark.
            p.dimAmount = 0.5f;
            // Applies the changed params to the window that is already attached.
            wm.updateViewLayout(container, p);
        }catch (Exception e){e.printStackTrace();}
    }

}
