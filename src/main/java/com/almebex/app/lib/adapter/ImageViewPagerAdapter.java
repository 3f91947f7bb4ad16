/*
 * Supplies pages to a looping pager built on LoopingPagerAdapter; each page shows an image, a
 * YouTube video or a Vimeo video from a Masters item. inflateView chooses the product layout or
 * the general slider layout. bindView finds the image view, progress bar and both players, then
 * either loads the image for every item when withVideo is false, or shows one of the three views
 * by type when it is true. Image pages forward taps to the listener with the list position; the
 * video branches set no click listener. itemList and context come from the base class.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ct7ct7ct7.androidvimeoplayer.view.VimeoPlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.almebex.app.lib.R;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.view.AspectRatioImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageViewPagerAdapter extends LoopingPagerAdapter<Masters> {

    private CustomItemClickListener listener;
    /**
     * Chooses between the product layout and the general slider layout in inflateView.
     */
    public boolean isProductDetails = false;
 /**
  * When false, the type is ignored and every item is loaded as an image.
  */
 boolean withVideo = false;
    Context mContext;

    public

    ImageViewPagerAdapter(Context context, ArrayList<Masters> imageList,
                          boolean isInfinite, boolean isProductDetails, boolean withVideo,
                          CustomItemClickListener listener) {
        super(context, imageList, isInfinite);

        this.isProductDetails = isProductDetails;
        this.listener = listener;
        this.withVideo = withVideo;
        this.mContext = context;

    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {

        // Either layout must hold img_pager_item as an AspectRatioImageView and a progressBar.
        // With withVideo true, it also needs both player views.
        if (isProductDetails) {

            return LayoutInflater.from(context).inflate(R.layout.image_slider_product, container, false);
        }

        return LayoutInflater.from(context).inflate(R.layout.image_slider_item, container, false);
    }


    @Override
    protected void bindView(View convertView, final int listPosition, int viewType) {

        // Final so the click listener and the player callback can read it after binding returns.
        final Masters image = itemList.get(listPosition);
        AspectRatioImageView imageView = (AspectRatioImageView) convertView.findViewById(R.id.img_pager_item);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        YouTubePlayerView youtube_player_view = (YouTubePlayerView) convertView.findViewById(R.id.youtube_player_view);
        VimeoPlayerView vimeoPlayer = (VimeoPlayerView) convertView.findViewById(R.id.vimeoPlayer);

        // This branch leaves the player views as the layout defines them.
        if (withVideo==false){

            Picasso.get()
                    .load(image.getImgUrl())
                    .into(imageView, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // listener must be non-null. It receives the tapped view and the list
                    // position.
                    listener.onItemClick(view, listPosition);
                }
            });
        }
        else {

            // All three views start in the image state, so a type matching none of the cases shows
            // the image view with nothing loaded.
            youtube_player_view.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            vimeoPlayer.setVisibility(View.GONE);

            // check type 1 for image, 2 for youtube video, 3 for vimeo video
            if (image.getType().equals("1")) {

                Picasso.get()
                        .load(image.getImgUrl())
                        .into(imageView, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, listPosition);
                    }
                });

            } else if (image.getType().equals("2")) {

                youtube_player_view.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                vimeoPlayer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // A one-shot callback: it runs once the player is ready (at once if it already is),
                // so a reused page cues its own video and no listeners pile up on the player.
                youtube_player_view.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {

                    @Override
                    public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                        // For YouTube items the image URL field carries the video id, which is
                        // cued at 0 seconds without playing.
                        youTubePlayer.cueVideo(image.getImgUrl(), 0);
                    }
                });
            }else if (image.getType().equals("3")) {

                youtube_player_view.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                vimeoPlayer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                Log.d("videothis",image.getImgUrl());

                 // For Vimeo items the image URL field holds the numeric video id. parseInt throws
                 // NumberFormatException if it isn't a plain integer.
                 vimeoPlayer.initialize(Integer.parseInt(image.getImgUrl()));
            }
        }
    }
}
