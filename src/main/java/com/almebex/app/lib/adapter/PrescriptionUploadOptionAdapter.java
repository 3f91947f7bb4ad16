/*
 * Shows prescription upload choices as radio rows. Position 0 is an upload-now row with a browse
 * button and a preview of the chosen file: an image loaded by Picasso, or the file name for other
 * files. Every other position is an upload-later row with a heading and a description. A single
 * index, mSelectedItem, holds the selection, and tapping a row rebinds all rows. File picking is
 * handed to the BrowseDocumentListener given to the constructor. Data comes in through
 * updatePrescriptionUploadOptionData, and single entries are replaced through
 * updatePrescriptionUploadOptionItem.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.PrescriptionUploadOptionDetails;
import com.almebex.app.lib.utils.StoreFrontFileUtils;
import com.almebex.app.lib.utils.StoreFrontImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionUploadOptionAdapter extends RecyclerView.Adapter<PrescriptionUploadOptionAdapter.ViewHolder> {

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public static final int VIEW_UPLOAD_NOW = 0;
    public static final int VIEW_UPLOAD_LATER = 1;

    private final BrowseDocumentListener mBrowseDocumentListener;
    private final Context mContext;
    /**
     * Index of the checked row. It is reset to 0 whenever a new list is set.
     */
    public int mSelectedItem = 0;
    /**
     * Starts empty, so getItemCount is 0 until data is set. The update method replaces the list as
     * a whole.
     */
    public List<PrescriptionUploadOptionDetails> mPrescriptionUploadOptionsList = new ArrayList<>();

    public PrescriptionUploadOptionAdapter(Context context, BrowseDocumentListener browseDocumentListener) {
        this.mContext = context;
        this.mBrowseDocumentListener = browseDocumentListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The check state is set before the data guard, so a row's radio matches mSelectedItem
        // even when its entry is null.
        holder.mUploadDocumentRadio.setChecked(mSelectedItem == position);

        // A null entry skips populateData, and the recycled holder keeps the text it showed
        // before.
        if (null != mPrescriptionUploadOptionsList && !mPrescriptionUploadOptionsList.isEmpty()) {

            PrescriptionUploadOptionDetails optionDetails = mPrescriptionUploadOptionsList.get(position);

            if (null != optionDetails) {
                holder.populateData(position, optionDetails);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPrescriptionUploadOptionsList.size();
    }

    @NonNull
    @Override
    public PrescriptionUploadOptionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                         int viewType) {
        ViewHolder viewHolder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // Unknown view types fall back to the upload-later layout.
        switch (viewType) {
            case VIEW_UPLOAD_NOW:
                view = inflater.inflate(R.layout.document_upload_item_one, parent, false);
                viewHolder = new UploadNowOptionViewHolder(view);
                break;
            case VIEW_UPLOAD_LATER:
                view = inflater.inflate(R.layout.document_upload_item_two, parent, false);
                viewHolder = new UploadLaterOptionViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.document_upload_item_two, parent, false);
                viewHolder = new UploadLaterOptionViewHolder(view);
        }

        return viewHolder;
    }

    public void updatePrescriptionUploadOptionData(ArrayList<PrescriptionUploadOptionDetails> prescriptionUploadOptionsData) {

        // The list is held by reference. Selection goes back to the first row, and
        // notifyDataSetChanged rebinds every row and its view type.
        mPrescriptionUploadOptionsList = prescriptionUploadOptionsData;

        mSelectedItem = 0;

        notifyDataSetChanged();
    }

    public void updatePrescriptionUploadOptionItem(PrescriptionUploadOptionDetails optionDetails, int itemPosition) {
        // -1 is ignored. Any other index outside the list throws from ArrayList.set.
        if (-1 != itemPosition) {
            mPrescriptionUploadOptionsList.set(itemPosition, optionDetails);
            // Only the changed row is rebound. For example, after a file is chosen on row 0, only
            // row 0's preview refreshes.
            notifyItemChanged(itemPosition);
        }
    }

    /**
     * -1 leaves the selection unchanged. Any other value rebinds all rows, so the previous row
     * unchecks.
     */
    public void updateOptionSelectedPosition(int selectedPosition) {
        if (-1 != selectedPosition) {

            mSelectedItem = selectedPosition;

            notifyDataSetChanged();
        }
    }

    public PrescriptionUploadOptionDetails getItem(int position) {

        // Returns null only when the list is null. A position outside the list still throws.
        if (null != mPrescriptionUploadOptionsList) {
            return mPrescriptionUploadOptionsList.get(position);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets the upload-now layout, so the upload-now option must be first in
        // the list.
        return position == 0 ? VIEW_UPLOAD_NOW : VIEW_UPLOAD_LATER;
    }

    /**
     * Base holder for both row types. It finds the radio button and the heading, and each subclass
     * fills the rest through populateData.
     */
    abstract class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton mUploadDocumentRadio;

        TextView mUploadOptionTitleTV;

        public ViewHolder(View itemView) {

            super(itemView);

            mUploadDocumentRadio = itemView.findViewById(R.id.document_upload_option_radio);

            mUploadOptionTitleTV = itemView.findViewById(R.id.prescription_upload_option_heading);

            // The row and its radio button share one listener, so a tap anywhere on the row
            // selects it.
            itemView.setOnClickListener(clickListener);

            mUploadDocumentRadio.setOnClickListener(clickListener);

        }

        abstract void populateData(int position, PrescriptionUploadOptionDetails optionDetails);

        /**
         * Field initializers run right after super(itemView) and before the rest of the
         * constructor body, so this listener already exists when the constructor attaches it.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedItem = getAdapterPosition();
                // Rebinding every row is what clears the check from the row that was selected
                // before.
                notifyItemRangeChanged(0, mPrescriptionUploadOptionsList.size());
            }
        };
    }

    private class UploadNowOptionViewHolder extends ViewHolder {

        Button mBrowseFileButton;

        TextView mSelectedFileName;

        ImageView mPreviewImage;

        UploadNowOptionViewHolder(View itemView) {

            super(itemView);

            mBrowseFileButton = itemView.findViewById(R.id.browse_document_btn);
            mSelectedFileName = itemView.findViewById(R.id.selected_file_name_tv);
            mPreviewImage = itemView.findViewById(R.id.document_preview_image);

            // The adapter does not pick the file itself. It calls the host through
            // mBrowseDocumentListener.
            mBrowseFileButton.setOnClickListener(browseFileButtonClickListener);
        }

        @Override
        void populateData(int position, PrescriptionUploadOptionDetails optionDetails) {

            // A null or empty heading shows as an empty title.
            mUploadOptionTitleTV.setText(TextUtils.isEmpty(optionDetails.getOptionHeadingText()) ? "" : optionDetails.getOptionHeadingText());

            // Each branch sets both visibilities, so a recycled holder shows either the preview
            // image or the file name, never both.
            if (optionDetails.isImage()) {

                mPreviewImage.setVisibility(View.VISIBLE);

                mSelectedFileName.setVisibility(View.GONE);

                // The rotation is read from the preview path, while the image itself loads from
                // the selected URI.
                int degrees = StoreFrontImageUtils.getRotation(optionDetails.getPreviewPath());

                Picasso.get()
                        .load(optionDetails.getSelectedFileURI())
                        .rotate(degrees)
                        .into(mPreviewImage);

            } else {

                mPreviewImage.setVisibility(View.GONE);

                mSelectedFileName.setVisibility(View.VISIBLE);

                // A null URI shows an empty name. Otherwise the display name is resolved from the
                // URI using the adapter's Context.
                mSelectedFileName.setText(null != optionDetails.getSelectedFileURI() ? StoreFrontFileUtils.getFileNameFromURI(mContext, optionDetails.getSelectedFileURI()) : "");
            }
        }

        View.OnClickListener browseFileButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBrowseDocumentListener.browseDocument();
            }
        };
    }

    private class UploadLaterOptionViewHolder extends ViewHolder {

        TextView mUploadOptionDescTV;

        UploadLaterOptionViewHolder(View itemView) {

            super(itemView);

            mUploadOptionDescTV = itemView.findViewById(R.id.prescription_upload_option_desc);
        }

        @Override
        void populateData(int position, PrescriptionUploadOptionDetails optionDetails) {

            mUploadOptionTitleTV.setText(TextUtils.isEmpty(optionDetails.getOptionHeadingText()) ? "" : optionDetails.getOptionHeadingText());

            // A null or empty description shows as empty text.
            mUploadOptionDescTV.setText(!TextUtils.isEmpty(optionDetails.getOptionDescText()) ? optionDetails.getOptionDescText() : "");
        }
    }

    /**
     * Implemented by the host, which starts file browsing when the upload-now row's button is
     * tapped.
     */
    public interface BrowseDocumentListener {
        void browseDocument();
    }

}
