/*
 * Parcelable creator that rebuilds each ErminPoll through its parcel constructor and allocates
 * typed poll arrays.
 */
package com.evriza.ermin.android.sdk.reach;

import android.os.Parcel;
import android.os.Parcelable;

final class PollCreator implements Parcelable.Creator<ErminPoll>
{
    public ErminPoll createFromParcel(final Parcel in)
    {
        return new ErminPoll(in);
    }

    public ErminPoll[] newArray(final int size)
    {
        return new ErminPoll[size];
    }
}
