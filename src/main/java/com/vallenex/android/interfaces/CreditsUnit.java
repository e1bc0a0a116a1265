package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/**
 * Each credit role can be set either from a list of ItvPersonObject or as a ready string, while
 * the getters always hand back a comma-delimited string. Cast is the exception and has only a
 * string setter. Because this is Parcelable, every implementation has to write and read these
 * fields for the credits to survive a Bundle or Intent.
 */
public interface CreditsUnit extends Parcelable
{
    /**
     * Get the actor list as comma-delimited string
     * @return comma-delimited string of actors
     */
    String getActors();

    /**
     * Get the directors list as comma-delimited string
     * @return comma-delimited string of directors
     */
    String getDirector();


    /**
     * Get the hosts list as comma-delimited string
     * @return comma-delimited string of hosts
     */
    String getHosts();

    /**
     * Get the cast list as comma-delimited string
     * @return comma-delimited string of cast
     */
    String getCast();

    /**
     * Set the directors as list of ItvPersonObjects
     * @param directors list of ItvPersonObject
     */
    void setDirectors(List<ItvPersonObject> directors);


    /**
     * Set the actors as list of ItvPersonObjects
     * @param actors list of ItvPersonObject
     */
    void setActors(List<ItvPersonObject> actors);

    /**
     * Set the hosts as list of ItvPersonObjects
     * @param hosts list of ItvPersonObject
     */
    void setHosts(List<ItvPersonObject> hosts);

    /**
     * Set the directors as string
     * @param directorString string containing directors
     */
    void setDirectorString(String directorString);

    /**
     * Set the actors as string
     * @param actorString string containing actors
     */
    void setActorString(String actorString);

    /**
     * Set the hosts as string
     * @param hostString string containing hosts
     */
    void setHostString(String hostString);

    /**
     * Set the cast as string
     * @param castString string containing cast
     */
    void setCastString(String castString);
}
