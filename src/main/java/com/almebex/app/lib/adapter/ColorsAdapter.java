/*
 * Each bind reads the session's colour-variant flag to choose between an image cell and a swatch
 * cell. The selection mark comes from each item's own flag, so the adapter keeps no selection
 * state of its own. Taps resolve the details screen by name at run time and do nothing on the
 * current product.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Masters;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The product's colour variants, each a product of its own. With the store's colour-variant
 * setting on ("Options") a cell shows the product's thumbnail and name, otherwise a swatch in its
 * colour code. The current product is marked; tapping another opens its details.
 */
public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.MyViewHolder> {

    private final Context mContext;
    private final ArrayList<Masters> colorsList;
    private final SessionManager session;

    public ColorsAdapter(Context context, ArrayList<Masters> colorsList, SessionManager session) {
        this.mContext = context;
        this.colorsList = colorsList;
        this.session = session;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout colorLayout;
        public ImageView imgColor;
        public TextView txtColorName;

        public MyViewHolder(View view) {
            super(view);
            colorLayout = view.findViewById(R.id.colorLayout);
            imgColor = view.findViewById(R.id.imgColor);
            txtColorName = view.findViewById(R.id.txtColorName);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_colors, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Masters color = colorsList.get(position);

        // Read on every bind, so a changed setting shows at the next bind without a new adapter.
        if (session.getProductColorVariantSettings()) {
            holder.txtColorName.setVisibility(View.VISIBLE);
            holder.txtColorName.setText(color.getName());
            // Clears any swatch a recycled cell may carry from the other mode; the else branch
            // clears a leftover image for the same reason.
            holder.imgColor.setBackground(null);
            Picasso.get().load(color.getImgUrl()).into(holder.imgColor);
        } else {
            holder.txtColorName.setVisibility(View.GONE);
            holder.imgColor.setImageDrawable(null);
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException on others, so the colour code must be in such a form.
            swatch.setColor(Color.parseColor(color.getColorCode()));
            holder.imgColor.setBackground(swatch);
        }

        // The frame's background is the selection mark. It is set or cleared on every bind because
        // cells are recycled.
        holder.colorLayout.setBackground(color.isSelected()
                ? ContextCompat.getDrawable(mContext, R.drawable.bg_rounded_variant_selected) : null);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the current product opens nothing.
                if (color.isSelected()) {
                    return;
                }
                try {
                    // Resolved from the app's package name; if the class is missing, the stack
                    // trace is printed and the tap does nothing.
                    Class activityClass = Class.forName(mContext.getPackageName() + ".activity.ProductDetailsActivity");
                    Intent intent = new Intent(mContext, activityClass);
                    intent.putExtra("productId", color.getId());
                    // Starts a new details screen on top of this one; the cast below needs an
                    // Activity context.
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colorsList.size();
    }
}
