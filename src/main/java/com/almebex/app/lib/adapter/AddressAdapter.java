/*
 * Lists a customer's saved addresses as cards and handles two actions on each card. Tapping a card
 * starts the activity class given to the constructor, passing the address id. Tapping Remove asks
 * for confirmation, then deleteAddress posts delete_customer_address with the store settings and
 * customer id held by the adapter. addressList itself is never changed here; a successful delete
 * asks AddressesActivity to reload the list from the server instead.
 */
package com.almebex.app.lib.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.AddressesActivity;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.model.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved addresses: a row opens the app's edit screen (the class passed in) with the extra
 * "addressId"; Remove deletes the address on the server and reloads the list through
 * AddressesActivity.getAddressList.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {
    private static final String TAG = AddressAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * The caller's list is kept and read by position, so any change to it has to be followed by a
     * notify call on this adapter.
     */
    private ArrayList<Address> addressList;
    /**
     * Store settings and the customer id, sent with every delete. All but customerId are also
     * passed on to the reload.
     */
    private String mainUrl, domain, webUrl, storeId, token, customerId;
    /**
     * The screen started when a card is tapped, which lets each app supply its own edit screen.
     */
    private Class<?> updateAddressActivity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtAddressType, txtName, txtAddress, txtPhone, txtDefault, btnRemoveAddress;

        public MyViewHolder(View view) {
            super(view);
            txtAddressType = view.findViewById(R.id.txtAddressType);
            txtName = view.findViewById(R.id.txtName);
            txtAddress = view.findViewById(R.id.txtAddress);
            txtPhone = view.findViewById(R.id.txtPhone);
            txtDefault = view.findViewById(R.id.txtDefault);
            btnRemoveAddress = view.findViewById(R.id.btnRemoveAddress);
        }
    }

    public AddressAdapter(Context mContext, ArrayList<Address> addressList, String mainUrl, String domain,
                          String webUrl, String storeId, String token, String customerId,
                          Class<?> updateAddressActivity) {
        this.mContext = mContext;
        this.addressList = addressList;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.storeId = storeId;
        this.token = token;
        this.customerId = customerId;
        this.updateAddressActivity = updateAddressActivity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_address, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Address address = addressList.get(position);
        holder.txtAddressType.setText(address.getAddressType());
        holder.txtName.setText(address.getShipping_first_name() + " " + address.getShipping_last_name());
        // The address line is formatted as "address, city, state, country - zip".
        holder.txtAddress.setText(address.getShipping_address() + ", " + address.getShipping_city_name() + ", "
                + address.getShipping_state_name() + ", " + address.getShipping_country() + " - " + address.getShipping_zip());
        holder.txtPhone.setText(address.getShipping_phone());
        // The default tag is shown only on the address marked as selected.
        holder.txtDefault.setVisibility(address.isSelected() ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is captured when the row is bound, so the id sent is the one shown
                // on this card.
                Intent intent = new Intent(mContext, updateAddressActivity);
                intent.putExtra("addressId", address.getId());
                mContext.startActivity(intent);
            }
        });
        holder.btnRemoveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete runs only after the user confirms. Cancel has no listener and just
                // closes the dialog.
                new AlertDialog.Builder(mContext)
                        .setMessage("Remove this address?")
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAddress(address.getId());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    public void deleteAddress(final String addressId) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Delete Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject respObj = jObj.getJSONArray("response").getJSONObject(0);
                    // Status "1" means the server handled the call; data[0].success then tells
                    // whether the delete itself worked.
                    if (respObj.getString("status").equals("1")) {
                        JSONObject dataObj = jObj.getJSONArray("data").getJSONObject(0);
                        if (dataObj.getBoolean("success")) {
                            // The list is reloaded only after a successful delete; a refused
                            // delete just shows the server's message.
                            AddressesActivity.getAddressList(mainUrl, domain, webUrl, storeId, token);
                        } else {
                            Toast.makeText(mContext, dataObj.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mContext, respObj.getString("errormsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the list is left as it is and the error is only shown.
                Log.e(TAG, "Delete Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("controller", "customer");
                params.put("action", "delete_customer_address");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                // Together with address_id, this identifies which customer's address is deleted.
                params.put("customer_id", customerId);
                params.put("address_id", addressId);
                return params;
            }
        };
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }
}
