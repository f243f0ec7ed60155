/*
 * Parcelable creator that rebuilds each ErminAnnouncement through its parcel constructor and
 * allocates typed arrays of announcements.
 */
package com.evriza.ermin.android.sdk.reach;

import android.os.Parcel;
import android.os.Parcelable;

final class AnnouncementCreator implements Parcelable.Creator<ErminAnnouncement>
{
    public ErminAnnouncement createFromParcel(final Parcel in)
    {
        return new ErminAnnouncement(in);
    }

    public ErminAnnouncement[] newArray(final int size)
    {
        return new ErminAnnouncement[size];
    }
}
