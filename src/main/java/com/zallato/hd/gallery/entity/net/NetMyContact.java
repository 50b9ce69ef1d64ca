/*
 * Holds a user's name fields and an Author array of contacts; save makes the stored Friend rows
 * match contacts.
 */
package com.zallato.hd.gallery.entity.net;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Friend;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class NetMyContact {
  public String username;
  public String display_name;
  public Author[] contacts;

  /**
   * 更新联系人(增删改)
   */
  public void save() {
    // Every Friend row is deleted before any is added, so save replaces the stored set rather than
    // merging into it, and a contact dropped from the list leaves no Friend row behind.
    List<Friend> friendList = new Select().from(Friend.class).execute();
    if (!CollectionUtils.isEmpty(friendList)) {
      for (Friend friend : friendList) {
        friend.delete();
      }
    }
    // When ArrayUtils.isEmpty(contacts) is true nothing is re-added, and the Friend table stays empty.
    if (!ArrayUtils.isEmpty(contacts)) {
      for (Author author : contacts) {
        // Each Author becomes a new Friend written by saveAll, so rows are inserted in the order
        // of contacts.
        Friend friend = new Friend(author);
        friend.saveAll();
      }
    }
  }

  @Override
  public String toString() {
    return "NetMyContact{"
        + "username='"
        + username
        + '\''
        + ", display_name='"
        + display_name
        + '\''
        + ", contacts="
        + Arrays.toString(contacts)
        + '}';
  }
}
