/*
 * Lists the stored Music rows that have a local file and plays or stops them through the static
 * AudioPlayer. The list is read from the database on every resume. A tap compares the row's path
 * with playingPath, a static field shared by every instance of the screen, to choose between
 * stopping and starting.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.log.AudioPlayer;

import java.util.List;

/**
 * 背景音乐: the business music that DatabaseManager.loadBusinessMusic stored, the rows whose file
 * has been downloaded. Enter on one plays its file, and it keeps playing after the screen is
 * left; Enter on the playing one stops it.
 */
public class MusicListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        initViews();
    }

    /**
     * Downloads that finished while the screen was away are read here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only rows that have a path are listed, so the click handler never gets a null path.
        musics = new Select().from(Music.class).where("path IS NOT NULL").execute();
        musicAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        musicList = (ListView) findViewById(R.id.music_list);
        musicList.setEmptyView(findViewById(R.id.music_empty));
        musicAdapter = new MusicListAdapter();
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = musics.get(position).path;
                // Both conditions are needed: if the track has ended on its own, AudioPlayer is no
                // longer playing, and a tap starts it again instead of calling stop.
                if (path.equals(playingPath) && AudioPlayer.isPlaying()) {
                    AudioPlayer.stop();
                    playingPath = null;
                } else {
                    // Any other tap records the row's path before playing it, so the next tap on
                    // the same row stops it.
                    playingPath = path;
                    AudioPlayer.play(playingPath);
                }
            }
        });
    }

    private class MusicListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // musics stays null until the first onResume, and the list may ask for its count
            // before then.
            return musics == null ? 0 : musics.size();
        }

        @Override
        public Object getItem(int position) {
            return musics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MusicListActivity.this).inflate(R.layout.list_item_music, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.music_name);
            // Recycled rows get their name set on every call.
            name.setText(musics.get(position).name);
            return convertView;
        }
    }

    private ListView musicList;
    private MusicListAdapter musicAdapter;
    private List<Music> musics;
    /**
     * The music started from this list; static so a reopened list can still stop it.
     */
    private static String playingPath;
}
