/*
 * Holds one user shown in the lists and cannot change after construction, because its fields are
 * private and it has no setters. InstaProcess builds it from the username, pk and profile_pic_url
 * fields of a JSON user object.
 */
package com.beltefen.forinstagrall;

/**
 * One row of a user list: the user's name, id and profile picture URL.
 */
public class DataObject {

    private String mUsername;
    private String mUserid;
    private String mProfilePic;

    public DataObject(String mUsername, String mUserid, String mProfilePic) {
        this.mUsername = mUsername;
        this.mUserid = mUserid;
        this.mProfilePic = mProfilePic;
    }

    public String getmUsername() {
        return mUsername;
    }

    public String getmUserid() {
        return mUserid;
    }

    public String getmProfilePic() {
        return mProfilePic;
    }
}
