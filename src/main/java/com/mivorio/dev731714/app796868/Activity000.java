/*
 * Builds the home list from a string array of activity class names and starts the tapped one.
 * onCreate fills classNames and the adapter's titles in the same order, so the position passed to
 * onListItemClick indexes classNames directly.
 */
package com.mivorio.dev731714.app796868;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class Activity000 extends ListActivity
{
    /**
     * Filled once in onCreate; its order matches the adapter's rows, one row per entry.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
        {
            try
            {
                titles[i] = getPackageManager().getActivityInfo(
                    new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager()).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A name the package manager cannot resolve still gets a row, titled with the raw
                // class name.
                titles[i] = classNames[i];
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
