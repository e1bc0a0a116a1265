/*
 * Holds credit strings (cast, director, actors, hosts) for a content item and carries them through
 * a Parcel. Only the four strings are copied or parceled. The ItvPersonObject lists passed to
 * setHosts, setDirectors and setActors are held in memory only, and no getter shown here returns
 * them. getCast falls back to the actor string when no cast is set.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;

import java.util.List;

public class CreditsImpl implements CreditsUnit, Parcelable {

    public CreditsImpl() {}

    /**
     * Reads cast, director, actor and host in the same order writeToParcel writes them.
     */
    protected CreditsImpl(Parcel in) {
        mCast = in.readString();
        mDirector = in.readString();
        mActor = in.readString();
        mHost = in.readString();
    }

    /**
     * src.getCast() may already be the substituted actor string. Copying a source whose cast is
     * empty therefore stores its actors as this object's cast.
     */
    public CreditsImpl(CreditsUnit src) {
        mCast = src.getCast();
        mDirector = src.getDirector();
        mActor = src.getActors();
        mHost = src.getHosts();
    }

    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        this.mHosts = hosts;
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        this.mDirectors = directors;
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        this.mActors = actors;
    }

    @Override
    public void setCastString(String cast) {
        // Trims surrounding whitespace; null is stored unchanged.
        this.mCast = cast != null ? cast.trim() : cast;
    }

    @Override
    public void setActorString(String actor) {
        this.mActor = actor;
    }

    @Override
    public void setHostString(String host) {
        this.mHost = host;
    }

    @Override
    public void setDirectorString(String director) {
        this.mDirector = director;
    }

    @Override
    public String getDirector() {
        return this.mDirector;
    }

    @Override
    public String getCast() {
        // Null or empty cast falls back to the actor string. For example, cast "" and actor "A, B"
        // returns "A, B".
        return TextUtils.isEmpty(mCast) ? this.getActors() : this.mCast;
    }

    @Override
    public String getActors() {
        return this.mActor;
    }

    @Override
    public String getHosts() {
        return this.mHost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCast);
        dest.writeString(this.mDirector);
        dest.writeString(this.mActor);
        dest.writeString(this.mHost);
    }

    public static final Creator<CreditsImpl> CREATOR = new Creator<CreditsImpl>() {
        @Override
        public CreditsImpl createFromParcel(Parcel in) {
            return new CreditsImpl(in);
        }

        @Override
        public CreditsImpl[] newArray(int size) {
            return new CreditsImpl[size];
        }
    };

    /**
     * The strings default to "" so the getters return empty rather than null on a fresh object.
     */
    private String mCast = "";
    private List<ItvPersonObject> mHosts = null;
    private List<ItvPersonObject> mDirectors = null;
    private List<ItvPersonObject> mActors = null;

    private String mDirector = "";
    private String mActor = "";
    private String mHost = "";
}
