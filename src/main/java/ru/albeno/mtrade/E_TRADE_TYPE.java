/*
 * Gives each trade type a numeric code one above its declaration position and parcels a type as
 * that int. Reading a parcel looks the int up again through fromCode.
 */
package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_TRADE_TYPE
    implements Parcelable
{
    E_TRADE_TYPE_NAL,
    E_TRADE_TYPE_BEZNAL,
    E_TRADE_TYPE_CONSIGNATION,
    E_TRADE_TYPE_ROZN;

    private E_TRADE_TYPE()
    {
    }

    /**
     * TreeMap.get returns null for a code with no entry, such as 0 or 5.
     */
    public static E_TRADE_TYPE fromCode(int i)
    {
        return (E_TRADE_TYPE)byCode.get(Integer.valueOf(i));
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(code);
    }

    private int code;
    private static Map byCode = new TreeMap();

    static 
    {
        for(int i = 0; i < values().length; i++)
        {
            // Codes start at 1: NAL is 1, BEZNAL 2, CONSIGNATION 3 and ROZN 4.
            values()[i].code = i + 1;
            byCode.put(Integer.valueOf(values()[i].code), values()[i]);
        }

        CREATOR = new android.os.Parcelable.Creator<E_TRADE_TYPE>() {
            public E_TRADE_TYPE createFromParcel(Parcel parcel)
            {
                // Reads back the int that writeToParcel wrote.
                return fromCode(parcel.readInt());
            }

            public E_TRADE_TYPE[] newArray(int j)
            {
                return new E_TRADE_TYPE[j];
            }
            };
    }

     
     public static final android.os.Parcelable.Creator<E_TRADE_TYPE> CREATOR;
}
