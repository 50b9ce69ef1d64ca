/*
 * Lists the users bound to the frame and lets the user remove one. onCreate fills the list from
 * the local Friend table at once, then registers this activity as DatabaseManager's friends
 * callback and asks it to sync, so a later onFriendsLoaded replaces the whole list. A deletion
 * goes to DatabaseManager and the local table together, then drops the entry from the shown list.
 * The adapter reads the friends field directly, so every change to that field is followed by
 * notifyDataSetChanged on the main thread.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.log.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理: the users bound to this frame. The stored contacts show first; syncContacts brings the
 * server's list through onFriendsLoaded. Enter on a user asks, then removes it here and on the
 * server (DatabaseManager toasts the result).
 */
public class FriendListActivity extends Activity implements DatabaseManager.FriendsCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        initViews();
        // The rows are copied into an ArrayList the activity owns, which showDeleteDialog later
        // removes from.
        friends = new ArrayList<Friend>(new Select().from(Friend.class).<Friend>execute());
        friendAdapter.notifyDataSetChanged();

        // The manager is obtained with getInstance and the application context before the
        // peekInstance calls that follow. The callback is set before the sync starts, so the
        // sync's result has somewhere to go.
        DatabaseManager.getInstance(getApplicationContext()).setFriendsCallback(this);
        DatabaseManager.peekInstance().syncContacts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback means a sync that finishes after the screen closes no longer
        // reaches this activity.
        DatabaseManager.peekInstance().setFriendsCallback(null);
    }

    /**
     * Called on the thread that delivers the contacts event, so the list is replaced on the main
     * thread.
     */
    @Override
    public void onFriendsLoaded(final List<Friend> loaded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server's list replaces the stored rows shown since onCreate rather than
                // being added to them.
                friends = new ArrayList<Friend>(loaded);
                friendAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        friendList = (ListView) findViewById(R.id.friend_list);
        friendList.setEmptyView(findViewById(R.id.friend_empty));
        friendAdapter = new FriendListAdapter();
        friendList.setAdapter(friendAdapter);
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header is added to this list, so position indexes friends directly.
                showDeleteDialog(friends.get(position));
            }
        });
    }

    private void showDeleteDialog(final Friend friend) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.friend_delete_confirm,
                        CommonUtils.urlDecode(friend.getDisplayName())))
                .setPositiveButton(R.string.friend_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server request, the deletion of the local row by user_name and the
                        // update of the shown list happen in this order, on the main thread, when
                        // the button is pressed.
                        DatabaseManager.peekInstance().deleteContact(friend.username);
                        new Delete().from(Friend.class).where("user_name=?", friend.username).execute();
                        friends.remove(friend);
                        friendAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.friend_delete_cancel, null)
                .show();
    }

    private class FriendListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // friends is still null when setAdapter runs in initViews, before onCreate assigns the
            // list, so a null list counts as empty.
            return friends == null ? 0 : friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(FriendListActivity.this).inflate(R.layout.list_item_friend, parent, false);
            }
            // Rows are recycled, so the name is set on every call and not only when the row is
            // inflated.
            TextView name = (TextView) convertView.findViewById(R.id.friend_name);
            name.setText(CommonUtils.urlDecode(friends.get(position).getDisplayName()));
            return convertView;
        }
    }

    private ListView friendList;
    private FriendListAdapter friendAdapter;
    private List<Friend> friends;
}
