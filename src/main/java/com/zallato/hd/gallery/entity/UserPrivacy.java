/*
 * Holds the privacy settings between a user and a contact: an alias plus two int flags, sight and
 * in_sight, whose constants are 1 and 0. Instance and static checks test each flag for its 0
 * value.
 */
package com.zallato.hd.gallery.entity;

public class UserPrivacy {
    public static final int INSIGHT_Y = 1;
    public static final int INSIGHT_N = 0;

    public static final int SIGHT_Y = 1;
    public static final int SIGHT_N = 0;

    private Author user;
    private Author contact;
    private String alias;
    private int sight;
    private int in_sight;

    public Author getUser() {
        return user;
    }

    public void setUser(Author user) {
        this.user = user;
    }

    public Author getContact() {
        return contact;
    }

    public void setContact(Author contact) {
        this.contact = contact;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getSight() {
        return sight;
    }

    public void setSight(int sight) {
        this.sight = sight;
    }

    public int getIn_sight() {
        return in_sight;
    }

    public void setIn_sight(int in_sight) {
        this.in_sight = in_sight;
    }

    @Override
    public String toString() {
        return "UserPrivacy{" +
                "user=" + user +
                ", contact=" + contact +
                ", alias='" + alias + '\'' +
                ", sight=" + sight +
                ", in_sight=" + in_sight +
                '}';
    }

    /**
     * True only for exactly SIGHT_N (0); 1 and every other value give false.
     */
    public boolean isNoSight() {
        return sight == SIGHT_N;
    }

    /**
     * Same exact-match rule for in_sight: only INSIGHT_N (0) returns true.
     */
    public boolean isNoInSight() {
        return in_sight == INSIGHT_N;
    }

    /**
     * Static form for a raw flag value not held in an instance, using the same exact-match test.
     */
    public static boolean isNoSight(int sight) {
        return sight == UserPrivacy.SIGHT_N;
    }

    public static boolean isNoInSight(int inSight) {
        return inSight == UserPrivacy.INSIGHT_N;
    }
}
