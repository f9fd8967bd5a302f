/*
 * Maps each message kind to a numeric code equal to its declaration position and parcels a kind as
 * that single int. Reading a parcel turns the int back into a kind through fromCode, which falls
 * back to the first kind when the code is too large.
 */
package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_MESSAGE_TYPES
    implements Parcelable
{
    E_MESSAGE_TYPE_MESSAGE,
    E_MESSAGE_TYPE_PHOTO,
    E_MESSAGE_TYPE_DEBT,
    E_MESSAGE_TYPE_SALES;

    private E_MESSAGE_TYPES()
    {
    }

    /**
     * Codes at or above the number of kinds (4 or more here) return E_MESSAGE_TYPE_MESSAGE, the
     * kind with code 0.
     */
    public static E_MESSAGE_TYPES fromCode(int i)
    {
        if(i >= byCode.size())
            return (E_MESSAGE_TYPES)byCode.get(Integer.valueOf(0));
        else
            return (E_MESSAGE_TYPES)byCode.get(Integer.valueOf(i));
    }

    public int describeContents()
    {
        return 0;
    }

    public int getCode()
    {
        return code;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(code);
    }

    private int code;
    /**
     * Declared before the static block, so the map already exists when that block fills it.
     */
    private static Map byCode = new TreeMap();

    static 
    {
        for(int i = 0; i < values().length; i++)
        {
            // Code is the ordinal, so E_MESSAGE_TYPE_DEBT gets 2 and E_MESSAGE_TYPE_SALES gets 3.
            values()[i].code = i;
            byCode.put(Integer.valueOf(values()[i].code), values()[i]);
        }

        CREATOR = new android.os.Parcelable.Creator<E_MESSAGE_TYPES>() {
            public E_MESSAGE_TYPES createFromParcel(Parcel parcel)
            {
                // Reverses writeToParcel, which writes only the code int.
                return E_MESSAGE_TYPES.fromCode(parcel.readInt());
            }

            public E_MESSAGE_TYPES[] newArray(int j)
            {
                return new E_MESSAGE_TYPES[j];
            }
            };
    }

     
     public static final android.os.Parcelable.Creator<E_MESSAGE_TYPES> CREATOR;
}
