/*
 * Shows the review images the user has picked as thumbnails, each with a remove button. updateItem
 * appends an image at the end, and tapping a remove button deletes that image from the list.
 * getImagesList returns the same list the adapter displays. Each thumbnail is loaded by Picasso
 * from the image URI, rotated by the angle StoreFrontImageUtils reads from the file path.
 */
package com.almebex.app.lib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.ReviewImageGridModel;
import com.almebex.app.lib.utils.StoreFrontImageUtils;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

public class ReviewImageAdapter extends RecyclerView.Adapter<ReviewImageAdapter.MyViewHolder>{

    /**
     * Owned by the adapter and never replaced. getImagesList hands out this same instance.
     */
    private final LinkedList<ReviewImageGridModel> imageList = new LinkedList<>();

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_image_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        final ReviewImageGridModel model = imageList.get(position);

        int degrees = StoreFrontImageUtils.getRotation(model.getAbsoluteFilePath());

        Picasso.get()
                .load(model.getImageURi())
                .rotate(degrees)
                .into(holder.reviewImageView);

        // A new listener is set on every bind, replacing the one a recycled holder had before.
        holder.removeReviewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // The bound position goes stale once earlier items are removed
               int currentPosition = holder.getAdapterPosition();
               // NO_POSITION means the holder is already detached from the data, so nothing is
               // removed.
               if (currentPosition == RecyclerView.NO_POSITION) {
                   return;
               }

               // Removes by index through LinkedList.remove(int).
               imageList.remove(currentPosition);

               // Above index 1 only the removed row is notified; for example, removing index 3 of
               // 5 calls notifyItemRemoved(3). Removing index 0 or 1 rebinds the whole list.
               if (currentPosition > 1) {
                   notifyItemRemoved(currentPosition);
               } else {
                   notifyDataSetChanged();
               }
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<ReviewImageGridModel> getImagesList() {

        return imageList;
    }

    public void updateItem(ReviewImageGridModel imageData) {

        imageList.add(imageData);

        // The new item is the last one: with 3 items after the add it is at index 2.
        notifyItemInserted(imageList.size() - 1);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

       public  ImageView reviewImageView;

       public ImageButton removeReviewImage;

        public MyViewHolder(View view) {

            super(view);

            reviewImageView = view.findViewById(R.id.review_image);

            removeReviewImage = view.findViewById(R.id.review_image_remove_btn);
        }
    }
}
