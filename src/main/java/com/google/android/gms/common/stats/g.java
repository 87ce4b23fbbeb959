/*
 * Converts WakeLockEvent objects to and from a Parcel in the SafeParcel format, where each value
 * is stored under a numeric field id behind a length-prefixed object header. The static writer
 * emits fourteen fields. The reader walks the headers back, matches each id to a local variable,
 * and then builds the event. The two Parcelable.Creator overrides hand off to the overloaded a
 * methods, so the platform can create single instances and arrays.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class g implements Parcelable.Creator {
    static void a(WakeLockEvent wakeLockEvent, Parcel parcel, int flags) {
        // The returned position is where the object header sits. finishObjectHeader goes back to
        // it and fills in the total length, so every write must happen between these two calls.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, wakeLockEvent.a);
        SafeParcelWriter.writeLong(parcel, 2, wakeLockEvent.a());
        // Passing false leaves a null string out of the parcel entirely, so the reader keeps its
        // null default for that id.
        SafeParcelWriter.writeString(parcel, 4, wakeLockEvent.c(), false);
        SafeParcelWriter.writeInt(parcel, 5, wakeLockEvent.f());
        SafeParcelWriter.writeStringList(parcel, 6, wakeLockEvent.g(), false);
        SafeParcelWriter.writeLong(parcel, 8, wakeLockEvent.j());
        SafeParcelWriter.writeString(parcel, 10, wakeLockEvent.d(), false);
        SafeParcelWriter.writeInt(parcel, 11, wakeLockEvent.b());
        SafeParcelWriter.writeString(parcel, 12, wakeLockEvent.h(), false);
        SafeParcelWriter.writeString(parcel, 13, wakeLockEvent.m(), false);
        SafeParcelWriter.writeInt(parcel, 14, wakeLockEvent.k());
        SafeParcelWriter.writeFloat(parcel, 15, wakeLockEvent.n());
        SafeParcelWriter.writeLong(parcel, 16, wakeLockEvent.o());
        SafeParcelWriter.writeString(parcel, 17, wakeLockEvent.e(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public WakeLockEvent a(Parcel parcel) {
        // Reads the object header and returns the absolute position just past this object's data,
        // which bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Any id missing from the parcel leaves its default of zero or null in place when the
        // event is built.
        int field1 = 0;
        long field2 = 0;
        int field11 = 0;
        String field4 = null;
        int field5 = 0;
        ArrayList<String> field6 = null;
        String field12 = null;
        long field8 = 0;
        int field14 = 0;
        String field10 = null;
        String field13 = null;
        float field15 = 0.0f;
        long field16 = 0;
        String field17 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Case labels must use the same ids as the writer above. Ids 3, 7 and 9 are never
            // written, and like any other unlisted id they fall to the default branch.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    field1 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    field2 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 8:
                    field8 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 10:
                    field10 = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    field11 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 12:
                    field12 = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    field13 = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    field14 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 15:
                    field15 = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 16:
                    field16 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 17:
                    field17 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skips the field by its stored length, so data under ids this reader does not
                    // know does not break parsing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Equality means the last field ended exactly at the header's bound. A position past end
        // means a field ran over the declared size.
        if (parcel.dataPosition() == end) {
            // Arguments follow the constructor's order, not id order: for example, field 11 is the
            // third argument and field 4 the fourth.
            return new WakeLockEvent(field1, field2, field11, field4, field5, field6, field12, field8, field14, field10, field13, field15, field16, field17);
        }
        throw new SafeParcelReader.ParseException(new StringBuilder(37).append("Overread allowed size end=").append(end).toString(), parcel);
    }

    public WakeLockEvent[] a(int size) {
        return new WakeLockEvent[size];
    }

    /**
     * Both Creator overrides forward to the typed a overloads. They return a WakeLockEvent, or an
     * array of the given size with every slot null.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
