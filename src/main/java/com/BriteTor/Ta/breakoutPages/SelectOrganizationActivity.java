/*
 * Lets the user pick one organization from a JSON array passed in the extra_organizationList
 * extra, in which each element holds customerID and customerName. onCreate parses the array once
 * into OrganizationsAdapter and preselects the first entry, and taps on the list move
 * selectedItem. The select button returns the chosen customerID as extra_selected_customerID with
 * RESULT_OK, which ResetPasswordMeetingActivity reads when its request key matches.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.Utils.Logout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectOrganizationActivity extends AppCompatActivity {
    private final String tag = "SelectOrganizationActivity";

    private OrganizationsAdapter customerAdapter = null;
    /**
     * Holds the current choice and is null when the list is empty; the select button then does
     * nothing.
     */
    private OrganizationInfo selectedItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_select_organization);
        View mainView = this.getWindow().getDecorView().getRootView();
        ExtensionsKt.setViewMarginForSystemBar(this, mainView, findViewById(R.id.titleLayout), findViewById(R.id.buttonLayout));

        customerAdapter = new OrganizationsAdapter(this);
        String organizationList = ActivityBehaviour.getStringExtra(getIntent(), "extra_organizationList", "");
        // Entries are added one at a time, so if an element lacks a key, the entries parsed before
        // it stay and the rest are dropped; a missing or malformed extra leaves the list empty.
        try {
            JSONArray jsonArray = new JSONArray(organizationList);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                String customerID = item.getString("customerID");
                String customerName = item.getString("customerName");
                customerAdapter.putItem(customerID, customerName);
            }
        } catch (Exception e) {
            Logout.e(tag, "exception in parsing jsonArray", e);
        }

        ListView customerList = findViewById(R.id.selectOrganization_organizationList);
        customerList.setAdapter(customerAdapter);
        // The first organization is selected up front, so pressing select without tapping a row
        // returns it.
        if (customerAdapter.getCount() > 0) {
            customerList.setSelection(0);
            selectedItem = customerAdapter.getItem(0);
        } else {
            selectedItem = null;
        }
        customerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        customerList.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check keeps getItem from being called with a position outside the list;
            // such a click clears the choice instead.
            if (position >= 0 && position < customerAdapter.getCount()) {
                selectedItem = customerAdapter.getItem(position);
                view.setSelected(true);
            } else {
                selectedItem = null;
            }
        });

        findViewById(R.id.meetingSelectOrganization_doSelectButton).setOnClickListener(view -> {
            if (selectedItem != null) {
                Logout.d(tag, "doSelect -> " + selectedItem.customerName + "(ID:" + selectedItem.customerID + ")");
                // Only the ID goes back to the caller; the name is used just in the log line.
                Intent intent = new Intent().putExtra("extra_selected_customerID", selectedItem.customerID);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.meetingSelectOrganization_doCloseButton).setOnClickListener(view -> {
            if (null != selectedItem) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    private static final class OrganizationInfo {
        public final String customerID;
        public final String customerName;

        public OrganizationInfo(String customerID, String customerName) {
            this.customerID = customerID;
            this.customerName = customerName;
        }
    }

    private static final class OrganizationsAdapter extends BaseAdapter {
        private final ArrayList<OrganizationInfo> organizations = new ArrayList<>();
        private final LayoutInflater layoutInflater;

        public OrganizationsAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return organizations.size();
        }

        @Override
        public OrganizationInfo getItem(int position) {
            return organizations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item IDs are simply row positions, because the entries carry only string keys.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when ListView supplies one, and only its name text is
            // rewritten, so each row is filled entirely here.
            View view = convertView;
            if (null == view) {
                view = layoutInflater.inflate(R.layout.component_select_organization_item, parent, false);
            }

            BasicTextUiBehaviour.setViewString(view.findViewById(R.id.selectOrganizationItemName), organizations.get(position).customerName);
            return view;
        }

        /**
         * Appends without checking for duplicates, so a customerID that appears twice in the array
         * is listed twice.
         */
        public void putItem(String customerID, String customerName) {
            organizations.add(new OrganizationInfo(customerID, customerName));
        }
    }
}
