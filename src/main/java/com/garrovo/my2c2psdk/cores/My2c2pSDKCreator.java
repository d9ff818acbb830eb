/*
 * Parcelable factory behind My2c2pSDK.CREATOR; it rebuilds a request through the My2c2pSDK(Parcel)
 * constructor.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

final class My2c2pSDKCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new My2c2pSDK(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new My2c2pSDK[size];
	}
}
