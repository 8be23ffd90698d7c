package com.jalnetra.wearlibrary.phone.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * The phone's side of the watch's choice between running standalone and as this app's companion
 * (wear.features.CompanionApp tells it with USER_CHOICE). A standalone watch has its own account
 * and settings, so what the phone changes does not reach it: showStandaloneWarning says so first.
 */
public class CompanionApp implements Connection.Protocol
{
    private static final String USER_CHOICE = com.jalnetra.wearlibrary.wear.features.CompanionApp.USER_CHOICE;

    private static final String PREFERENCES = "WatchCompanionApp";
    private static final String STANDALONE  = "standalone";

    /**
     * Runs onContinue at once when the watch runs as the companion; otherwise after the user
     * confirms a warning (nothing runs on cancel).
     */
    public static void showStandaloneWarning(Activity activity, final Runnable onContinue)
    {
        if (!isWatchStandalone(activity))
        {
            onContinue.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.standalone_warning_title)
                .setMessage(R.string.standalone_warning_message)
                .setPositiveButton(R.string.standalone_warning_continue, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        onContinue.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The watch's last choice; false until a watch told it.
     */
    public static boolean isWatchStandalone(Context context)
    {
        return getPreferences(context).getBoolean(STANDALONE, false);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private Context context;

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        switch (path)
        {
            case USER_CHOICE:
                getPreferences(context).edit().putBoolean(STANDALONE, ds.readBoolean()).commit();
                break;
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
