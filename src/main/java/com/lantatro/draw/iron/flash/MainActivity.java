/*
 * Home screen that reads gallery class names from a string array, shows each gallery's manifest
 * label in a list, and starts the tapped gallery by class name. The base onCreate sets the layout
 * and toolbar first, so the list and title lookups that follow need it to run before them. The
 * class-name array stays in a field so that a tap's position maps back to the entry the adapter
 * labelled.
 */
package com.lantatro.draw.iron.flash;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the galleries of R.array.activity_000_classes by their manifest labels.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Shared by every MainActivity instance, which it can be because it holds no state.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private String[] activityClassNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        activityClassNames = getParentClassNamesArray();
        PackageManager packageManager = getPackageManager();
        CharSequence[] labels = new CharSequence[activityClassNames.length];
        for (int i = 0; i < activityClassNames.length; i++) {
            try {
                labels[i] = packageManager.getActivityInfo(
                        new ComponentName(this, activityClassNames[i]), 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // A class missing from the manifest is listed under its raw class name instead of
                // failing.
                labels[i] = activityClassNames[i];
            }
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match because the labels were built from activityClassNames in the same order.
        ActivityLauncher.launch(this, new Intent().setClassName(this, activityClassNames[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up shows only if MainActivity's own name is in activity_000_classes, and FrameTest
        // expects home to have none.
        return navigationHelper.isParentReachable(this, "material");
    }
}
