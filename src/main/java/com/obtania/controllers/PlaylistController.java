/*
 * Adds a Media item to a named playlist through two dialogs. show lists the existing playlist
 * names, plus options to create a new playlist or cancel. Choosing a name, or typing one in the
 * create dialog, starts an AsyncPlaylistAdd task with the activity, the media and that name. The
 * static add is a shortcut that builds a controller and opens the list.
 */
package com.obtania.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.Media;
import com.obtania.tasks.AsyncPlaylistAdd;
import com.obtania.util.Utility;

public class PlaylistController {

    /**
     * One-shot use: the controller holds only the activity, and each call builds fresh dialogs.
     */
    public static void add(Activity a, Media m) {
        new PlaylistController(a).show(m);
    }

    private final Activity activity;

    public PlaylistController(Activity a) {
        activity = a;
    }

    public void show(final Media m) {
        final Dialog playlistDialog = new Dialog(activity, R.style.DialogSlideAnim);
        playlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playlistDialog.setContentView(R.layout.popup_playlist);
        playlistDialog.setCancelable(true);
        LinearLayout layoutNew = (LinearLayout) playlistDialog.findViewById(R.id.layoutNew);
        LinearLayout layoutCancel = (LinearLayout) playlistDialog.findViewById(R.id.layoutCancel);
        layoutNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create dialog opens before the list dialog is dismissed, so the user moves
                // straight from one dialog to the next.
                create(m);
                playlistDialog.dismiss();
            }
        });
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistDialog.dismiss();
            }
        });

        LinearLayout linearLayout = (LinearLayout) playlistDialog.findViewById(R.id.layoutItems);

        // The category must not be null, since equalsIgnoreCase is called on it. "mp3" in any
        // letter case selects the MP3 names, and every other category uses the video names.
        for (Media each : m.getCategory().equalsIgnoreCase("mp3") ? App.playlistNamesMp3 : App.playlistNamesVideo) {
            View view = activity.getLayoutInflater().inflate(R.layout.item_playlist_name, null);
            TextView textItem = (TextView) view.findViewById(R.id.textTitle);
            textItem.setText(each.getSong_name());
            // The playlist name is stored as the row's tag so the shared click handler can read it
            // back.
            view.setTag(each.getSong_name());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTo(m, v.getTag().toString());
                    playlistDialog.dismiss();
                }
            });
            linearLayout.addView(view);
        }
        playlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playlistDialog.show();
    }

    public void create(final Media m) {
        final Dialog playlistDialog = new Dialog(activity, R.style.DialogSlideAnim);
        playlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playlistDialog.setContentView(R.layout.popup_name_new_playlist);
        playlistDialog.setCancelable(true);
        TextView textTitle = (TextView) playlistDialog.findViewById(R.id.textTitle);
        TextView textOK = (TextView) playlistDialog.findViewById(R.id.textOK);
        TextView textCancel = (TextView) playlistDialog.findViewById(R.id.textCancel);
        final EditText editText = (EditText) playlistDialog.findViewById(R.id.editText);
        textTitle.setTypeface(App.face);
        editText.setTypeface(App.face);
        textOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a blank or whitespace-only entry shows a toast and the
                // dialog stays open for another try.
                String name = editText.getText().toString().trim();
                if (name.length() > 0) {
                    addTo(m, name);
                    playlistDialog.dismiss();
                } else
                    Utility.toast(activity, "Please enter new playlist name");
            }
        });
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistDialog.dismiss();
            }
        });
        playlistDialog.show();
    }

    /**
     * Fire and forget: the task is started and nothing here waits for or reports its result.
     */
    private void addTo(Media m, String playlistName) {
        App.startTask(new AsyncPlaylistAdd(activity, m, playlistName));
    }
}
