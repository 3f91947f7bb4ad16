/*
 * Binds each Review to a row: rating with a star, subject, comment, customer name, a verified
 * badge shown only for verified reviews, and date. The photo strip is built in code on each bind,
 * one square ImageView per URL. Each photo gets its own click listener that opens that URL in a
 * new ImagePopup. An empty photo list leaves the strip hidden.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.helper.ImagePopup;
import com.almebex.app.lib.model.Review;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A product's reviews: rating, subject, comment, reviewer, date and the review's photos; a tapped
 * photo opens in an ImagePopup.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.MyViewHolder> {

    private final Context mContext;
    private final ArrayList<Review> reviewList;

    public ReviewAdapter(Context context, ArrayList<Review> reviewList) {
        this.mContext = context;
        this.reviewList = reviewList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtReviewRating, txtReviewSubject, txtReviewComment, txtReviewName, txtReviewVerified, txtReviewDate;
        public LinearLayout reviewImagesLayout;

        public MyViewHolder(View view) {
            super(view);
            txtReviewRating = view.findViewById(R.id.txtReviewRating);
            txtReviewSubject = view.findViewById(R.id.txtReviewSubject);
            txtReviewComment = view.findViewById(R.id.txtReviewComment);
            txtReviewName = view.findViewById(R.id.txtReviewName);
            txtReviewVerified = view.findViewById(R.id.txtReviewVerified);
            txtReviewDate = view.findViewById(R.id.txtReviewDate);
            reviewImagesLayout = view.findViewById(R.id.reviewImagesLayout);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_review, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Review review = reviewList.get(position);
        // A rating of 4 is shown as "4 ★"; the value is concatenated as it is, with no rounding or
        // formatting.
        holder.txtReviewRating.setText(review.getRating() + " \u2605");
        holder.txtReviewSubject.setText(review.getSubject());
        holder.txtReviewComment.setText(review.getComment());
        holder.txtReviewName.setText(review.getCustomerName());
        holder.txtReviewVerified.setVisibility(review.isVerified() ? View.VISIBLE : View.GONE);
        holder.txtReviewDate.setText(review.getDate());

        // Rows are recycled, so the photo strip is rebuilt from this review's list each time.
        holder.reviewImagesLayout.removeAllViews();
        // 64 dp in pixels: at density 2.0 this gives 128 px per side, and the end margin below is
        // 128 / 8 = 16 px.
        int size = Math.round(64 * mContext.getResources().getDisplayMetrics().density);
        for (final String imageUrl : review.getImageList()) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // setMarginEnd puts the gap after each photo, including the last one.
            lp.setMarginEnd(size / 8);
            holder.reviewImagesLayout.addView(imageView, lp);
            // The view is added to the layout before Picasso fills it, so the strip keeps its size
            // while the image loads.
            Picasso.get().load(imageUrl).into(imageView);
            // imageUrl is final and fresh on each pass, so each listener captures its own photo's
            // URL, not the last one of the loop.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePopup imagePopup = new ImagePopup(mContext);
                    imagePopup.setPopupLink("");
                    imagePopup.initiatePopupWithPicasso(imageUrl);
                    imagePopup.viewPopup();
                }
            });
        }
        // Set after the loop, so a review with no photos hides the strip that a recycled row may
        // have shown.
        holder.reviewImagesLayout.setVisibility(review.getImageList().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return reviewList.size();
    }
}
