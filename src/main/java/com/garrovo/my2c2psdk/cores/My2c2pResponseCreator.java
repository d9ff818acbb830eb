/*
 * Parcelable factory that rebuilds My2c2pResponse objects from a Parcel and creates arrays of
 * them.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

final class My2c2pResponseCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new My2c2pResponse(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new My2c2pResponse[size];
	}
}
