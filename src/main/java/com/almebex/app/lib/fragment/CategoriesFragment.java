/*
 * Shows a vertical, divider-separated list of categories and refills it from a server reply on
 * request. onCreate stores the host activity as mContext, onCreateView builds the RecyclerView and
 * hands categoryList to a LinearCategoryAdapter, and getDrawerCategory later posts a Volley
 * request whose handler rewrites that list and refreshes the adapter. Because the adapter is built
 * from mContext and the handler calls the adapter, onCreate must run before onCreateView, and
 * onCreateView before a reply to getDrawerCategory arrives. Server outcomes other than a list of
 * categories are shown to the user as long toasts.
 */
package com.almebex.app.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.LinearCategoryAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {
    private static final String TAG = CategoriesFragment.class.getSimpleName();
    public Context mContext;
    /**
     * Filled only by the response handler in getDrawerCategory; it starts empty, so the view shows
     * no rows until a reply with categories arrives.
     */
    public ArrayList<Category> categoryList = new ArrayList<Category>();
    public LinearCategoryAdapter linearCategoryAdapter;
    public RecyclerView categoryRecyclerView;
    public SessionManager session;

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later use of mContext depends on this assignment, including the adapter built in
        // onCreateView and each toast.
        mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        categoryRecyclerView = (RecyclerView) v.findViewById(R.id.categoryRecyclerView);
        // The adapter is given categoryList, the list that the response handler clears and refills
        // in place before calling notifyDataSetChanged.
        linearCategoryAdapter = new LinearCategoryAdapter(mContext,categoryList,false,false, null);

        categoryRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        categoryRecyclerView.setLayoutManager(mLayoutManager);
        categoryRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());

        categoryRecyclerView.setAdapter(linearCategoryAdapter);
        // Turns off nested scrolling so the list does not dispatch its scroll events to an
        // enclosing nested-scrolling parent.
        categoryRecyclerView.setNestedScrollingEnabled(false);
        return v;
    }

    /**
     * Posts to url and rebuilds categoryList from the reply. The response
     * callbacks run on the main thread, where the toasts and the adapter refresh happen.
     */
    public void getDrawerCategory(final String url, final String storeDomainName, final String storeWebsiteUrl, final String storeId, final String app_token){
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The reply must have a "response" array whose first element carries status; a
                    // missing key or an empty array throws JSONException and goes to the catch.
                    JSONObject basicResObj = jObj.getJSONArray("response").getJSONObject(0);
                    String status = basicResObj.getString("status");

                    // Only status "1" reads the data block; any other value shows errormsg and
                    // leaves categoryList and the adapter untouched.
                    if(status.equals("1")) {

                        JSONObject resObj = jObj.getJSONArray("data").getJSONObject(0);
                        boolean success = resObj.getBoolean("success");
                        // Cleared before success is checked, so a reply with success false empties
                        // the list as well, and the refresh below then shows no rows.
                        categoryList.clear();

                        if (success) {

                            JSONArray categoryArray = resObj.getJSONArray("categories");

                            if(categoryArray.length() >0) {
                                for (int i = 0; i < categoryArray.length(); i++) {

                                    JSONObject categoryObj = categoryArray.getJSONObject(i);
                                    Category category = new Category();
                                    category.setName(categoryObj.getString("category_name"));
                                    category.setId(categoryObj.getString("id"));
                                    // is_children is read as an int: 0 gives a category without
                                    // children, and any other value, such as 1 or 2, marks it as
                                    // having them.
                                    if(categoryObj.getInt("is_children") == 0)
                                        category.setHasChild(false);
                                    else
                                        category.setHasChild(true);

                                    categoryList.add(category);
                                }
                            }

                        } else {
                            String msg = resObj.getString("message");
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }
                        // Runs after both the success and failure branches, so the view matches
                        // the list whether it was refilled, left empty by an empty categories
                        // array, or cleared by a failed reply.
                        linearCategoryAdapter.notifyDataSetChanged();


                    } else {
                        // Get the error message
                        String errormsg = basicResObj.getString("errormsg");
                        Toast.makeText(mContext,
                                errormsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A missing key or malformed body lands here. Categories added before the
                    // failure stay in the list, so the adapter is told of them.
                    linearCategoryAdapter.notifyDataSetChanged();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(mContext,
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // Fixed controller and action values are posted with every call; the store fields
                // and app_token come from the method's arguments.
                params.put("controller", "category");
                params.put("action", "get_parent_category");
                params.put("store_domain_name", storeDomainName);
                params.put("store_website_url", storeWebsiteUrl);
                params.put("store_id", storeId);
                params.put("app_token", app_token);
                // Keep the token out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("app_token");
                // The log copy is taken after all puts, so it shows every posted field except
                // app_token, while the original map with the token is what gets sent.
                Log.d(TAG, loggedParams.toString());

                return params;
            }

        };
        // Caching is off so each call fetches a fresh reply instead of a stored one.
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

}
