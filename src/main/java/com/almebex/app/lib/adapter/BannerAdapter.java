/*
 * Binds Masters banners to RecyclerView rows, each holding an image view, a progress bar and a
 * YouTube player. onBindViewHolder loads the image URL with Picasso for every banner and hides the
 * progress bar once loading ends, whether it succeeded or failed. It then chooses by type which
 * view is shown: "1" shows the image, "2" shows the player with the link URL cued. For any other
 * type, visibilities stay as the recycled row last had them.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.almebex.app.lib.R;
import com.almebex.app.lib.model.Masters;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference; the caller must notify this adapter after changing
     * it.
     */
    private List<Masters> imageList;

    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public ProgressBar progressBar;

        public YouTubePlayerView youtube_player_view;

        public MyViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.img_pager_item);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            youtube_player_view = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);

        }
    }


    public BannerAdapter(Context mContext, List<Masters> imageList) {
        this.imageList = imageList;
        this.mContext = mContext;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_banners, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(itemView);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(BannerAdapter.MyViewHolder holder, int position) {

        // Final so the player callback can still read this banner after binding returns.
        final Masters banner = imageList.get(position);

        // This runs for every type, including videos, where the image view ends up hidden.
        Picasso.get()
                .load(banner.getImgUrl())
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        // check type 1 for image 2 for youtube video
        if (banner.getType().equals("1")) {

            // The progress bar is left for the Picasso callback to hide.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.youtube_player_view.setVisibility(View.GONE);

        } else if (banner.getType().equals("2")) {

            holder.imageView.setVisibility(View.GONE);
            holder.youtube_player_view.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);

            // The banner's video is cued at once on a player that is already ready (a recycled
            // holder), else once it becomes ready; the callback is not kept after that. For
            // YouTube items the link URL serves as the video id.
            holder.youtube_player_view.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {

                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    // Cueing loads the video at 0 seconds without starting playback.
                    youTubePlayer.cueVideo(banner.getLinkUrl(), 0);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

}
