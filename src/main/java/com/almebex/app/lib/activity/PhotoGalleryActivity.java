/*
 * Shows the image URLs from the intent in a ViewPager. The inline PagerAdapter creates one
 * full-size ImageView per page, has Picasso load that page's URL into it, and removes the view
 * when the pager discards the page. The pager opens at the given position without a scroll
 * animation, and closing the screen fades it out.
 */
package com.almebex.app.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.almebex.app.lib.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The product's images full screen, one page each, opened at the tapped image. Extras: the
 * string list "imageList" and the int "position".
 */
public class PhotoGalleryActivity extends AppCompatActivity {

    public ArrayList<String> imageList;
    public ViewPager galleryViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);

        imageList = getIntent().getStringArrayListExtra("imageList");
        int position = getIntent().getIntExtra("position", 0);

        galleryViewPager = findViewById(R.id.galleryViewPager);
        galleryViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per URL; an empty list gives no pages.
                return imageList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The ImageView returned by instantiateItem is itself the page key, so identity
                // comparison is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoGalleryActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.get().load(imageList.get(position)).into(imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // false jumps straight to the page without scrolling; the position defaults to 0, the
        // first image.
        galleryViewPager.setCurrentItem(position, false);
    }

    @Override
    public void finish() {
        super.finish();
        // Fades out instead of the default transition whenever the gallery is finished.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
